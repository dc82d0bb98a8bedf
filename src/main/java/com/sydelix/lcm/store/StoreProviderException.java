package com.sydelix.lcm.store;

/** A store provider could not be found or instantiated. */
public class StoreProviderException extends Exception {

    public StoreProviderException(String message) {
        super(message);
    }
}

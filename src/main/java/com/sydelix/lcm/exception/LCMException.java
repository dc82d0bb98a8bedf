package com.sydelix.lcm.exception;

/** A checked error of the SDK, such as a missing configuration. */
public class LCMException extends Exception {

    public LCMException(String message) {
        super(message);
    }
}

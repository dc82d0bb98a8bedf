package com.sydelix.lcm.sdk.bank;

import com.sydelix.lcm.sdk.LCMError;

import org.json.JSONObject;

/**
 * The user's balances after a purchase is notified: paid and free virtual currency, and the
 * currency of the bundle bought.
 */
public class Wallet {
    public final int paidBalance;
    public final int freeBalance;
    public final String currency;

    public Wallet(int paidBalance, int freeBalance, String currency) {
        this.paidBalance = paidBalance;
        this.freeBalance = freeBalance;
        this.currency = currency;
    }

    /**
     * Receives the end of a purchase. On success error is null and payInfo holds the orderId;
     * otherwise error tells what failed, with the wallet when notify still answered.
     */
    public interface WalletCallback {
        void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error);
    }
}

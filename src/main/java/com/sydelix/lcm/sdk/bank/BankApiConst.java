/*
 * Builds absolute bank endpoint URLs by joining the domain from BaseApiConst with a fixed path. It
 * refuses to build any URL while that domain is empty.
 */
package com.sydelix.lcm.sdk.bank;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

public class BankApiConst extends BaseApiConst {
    private static final String API_GET_AS_LIST = "/bank/vcbundle/list";
    private static final String API_CREATE_ORDER = "/bank/order/create";
    private static final String API_NOTIFY = "/bank/order/notify";
    /**
     * Ends with a slash so a caller can append a user id directly, as getCurrentBalance does.
     */
    private static final String API_GET_CURRENT_BALANCE = "/bank/balance/";

    public static String getGetAsListApi() throws LCMException {
        // The domain is checked on every call rather than once, so a domain set later is picked
        // up. An empty domain raises LCMException, which the shown callers turn into an error
        // callback.
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_GET_AS_LIST;
    }

    public static String getGetCreateOrderApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_CREATE_ORDER;
    }

    public static String getNotifyApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_NOTIFY;
    }

    public static String getGetCurrentBalanceApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_GET_CURRENT_BALANCE;
    }

}

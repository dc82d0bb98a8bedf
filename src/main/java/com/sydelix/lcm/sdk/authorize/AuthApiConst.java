/*
 * Builds the absolute URLs of the authorization endpoints by appending a fixed path to the domain
 * from BaseApiConst.getDomain. Every getter takes the same two steps: it rejects an empty domain
 * with LCMException, then concatenates. The domain must therefore be set before any URL is asked
 * for. LCMAuthorizationTask catches this exception and only logs it, so the request is then not
 * sent.
 */
package com.sydelix.lcm.sdk.authorize;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

public class AuthApiConst extends BaseApiConst {

    /**
     * Paths begin with a slash and are appended with no separator, so the domain should not end in
     * one: a domain D gives D/auth/init, while D/ would give D//auth/init.
     */
    private static final String API_GET_STORE_TYPE = "/auth/init";

    private static final String API_UPDATE_SESSION = "/auth/session/update";
    private static final String API_CREATE_SESSION = "/auth/session/create";

    private static final String API_GET_LINK_INFO = "/auth/link/info";
    private static final String API_LINK_ACCOUNT = "/auth/link";
    private static final String API_UNLINK_ACCOUNT = "/auth/unlink";
    private static final String API_LOAD_ACCOUNT = "/auth/load";
    /**
     * The three lid paths back getAllUserIds, resetUser and switchUser in LCMAuthorizationTask.
     */
    private static final String API_GET_ALL_USER_IDS = "/auth/lid/list";
    private static final String API_RESET_USER = "/auth/lid/reset";
    private static final String API_SWITCH_USER = "/auth/lid/switch";

    /**
     * getDomain is read twice, once for the check and once for the result. Utils.isEmpty decides
     * what counts as missing, and the message says domain is null whatever form the empty value
     * takes.
     */
    public static String getGetStoreTypeApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_GET_STORE_TYPE;
    }

    public static String getUpdateSessionApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_UPDATE_SESSION;
    }


    public static String getCreateSessionApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_CREATE_SESSION;
    }


    public static String getGetLinkInfoApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_GET_LINK_INFO;
    }

    public static String getLinkAccountApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_LINK_ACCOUNT;
    }

    public static String getUnlinkAccountApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_UNLINK_ACCOUNT;
    }

    public static String getLoadAccountApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_LOAD_ACCOUNT;
    }

    public static String getGetAllUserIdsApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_GET_ALL_USER_IDS;
    }

    public static String getResetUserApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_RESET_USER;
    }

    public static String getSwitchUserApi() throws LCMException {

        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }

        return getDomain() + API_SWITCH_USER;
    }

}

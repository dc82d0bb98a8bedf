package com.sydelix.lcm.common;

import com.sydelix.lcm.exception.LCMException;
import com.sydelix.lcm.sdk.HostConfig;

/** The base of the API path classes: the domain that the HostConfig in force gives. */
public class BaseApiConst {

    public static String getDomain() throws LCMException {
        return HostConfig.getInstance().getDomain();
    }
}

package com.sydelix.lcm.sdk.push;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * Builds the push endpoint URLs on the domain held by BaseApiConst. Throws LCMException when the
 * domain is empty.
 */
public class PushApiConst extends BaseApiConst {
    private static final String API_UPLOAD_TOKEN = "/push/token/upload";

    public static String getUploadTokenApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_UPLOAD_TOKEN;
    }
}

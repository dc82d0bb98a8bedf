package com.sydelix.lcm.sdk.announcement;

import com.sydelix.lcm.common.BaseApiConst;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.exception.LCMException;

/**
 * Endpoint URL for the announcement check: the domain from BaseApiConst followed by a fixed path.
 */
public class AnnouncementApiConst extends BaseApiConst {

    private static final String API_CHECK_ANNOUNCEMENT = "/announcement/check";

    public static String getCheckAnnouncementApi() throws LCMException {
        if (Utils.isEmpty(getDomain())) {
            throw new LCMException("domain is null");
        }
        return getDomain() + API_CHECK_ANNOUNCEMENT;
    }
}

package com.sydelix.lcm.advertisementprovider.facebook;

import com.sydelix.lcm.sdk.LCMLog;

/** The module's logger: LCMLog under this module's name. */
public class FacebookAPLog extends LCMLog {
}

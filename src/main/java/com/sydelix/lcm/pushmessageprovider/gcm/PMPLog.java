package com.sydelix.lcm.pushmessageprovider.gcm;

import com.sydelix.lcm.sdk.LCMLog;

/** The module's logger: LCMLog under this module's name. */
public class PMPLog extends LCMLog {
}

package com.sydelix.lcm.advertisementprovider;

import com.sydelix.lcm.sdk.LCMLog;

/** The module's logger: LCMLog under this module's name. */
public class APLog extends LCMLog {
}

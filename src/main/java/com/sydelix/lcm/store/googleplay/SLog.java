package com.sydelix.lcm.store.googleplay;

import com.sydelix.lcm.sdk.LCMLog;

/** The module's logger: LCMLog under this module's name. */
public class SLog extends LCMLog {
}

package com.sydelix.lcm.socialprovider;

import com.sydelix.lcm.sdk.LCMLog;

/** The module's logger: LCMLog under this module's name. */
public class SPLog extends LCMLog {
}

package com.sydelix.lcm.entity;

import com.sydelix.lcm.common.Const;

import java.util.HashMap;

/**
 * Region (Const.REGION_*) to the HostConfig class that LCMSDK instantiates for it by reflection.
 */
public class HostConfigClassMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public HostConfigClassMap() {
        put(Const.REGION_NA, "com.sydelix.lcm.region.na.NAHostConfig");
        put(Const.REGION_AP, "com.sydelix.lcm.region.ap.APHostConfig");
        put(Const.REGION_CN, "com.sydelix.lcm.region.cn.CNHostConfig");
    }
}

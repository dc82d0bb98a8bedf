package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;

import com.sydelix.lcm.region.ap.APHostConfig;

import org.junit.Test;

/** The server that a HostConfig names follows its sandbox and stage flags. */
public class HostConfigTest {

    @Test
    public void switchingSandboxOrStageSwitchesTheDomain() {
        HostConfig config = new APHostConfig(false, false);
        config.setSandbox(true);
        assertEquals(new APHostConfig(true, false).domain, config.domain);
        config.setStage(true);
        assertEquals(new APHostConfig(true, true).domain, config.domain);
    }
}

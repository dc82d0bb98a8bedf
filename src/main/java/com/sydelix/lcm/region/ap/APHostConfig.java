package com.sydelix.lcm.region.ap;

import com.sydelix.lcm.sdk.HostConfig;

/**
 * 
 * Host configuration for AP region.
 *
 */
public class APHostConfig extends HostConfig {
	
	/** Domain for sandbox stage. */
	private static final String DOMAIN_STAGE_SANDBOX = "https://sand-ap-stage.api.example";
	/** Domain for sandbox live. */
	private static final String DOMAIN_LIVE_SANDBOX = "https://sand-ap-live.api.example";
	/** Domain for product(production) stage. */
	private static final String DOMAIN_STAGE_PRODUCT = "https://prod-ap-stage.api.example";
	/** Domain for product(production) live. */	
	private static final String DOMAIN_LIVE_PRODUCT = "https://prod-ap-live.api.example";
	
	/**
	 * Constructor of APHostConfig.
	 * 
	 * @param sandbox
	 * 		<b>true</b> will be sandbox,
	 * 		<b>false</b> will be product(production)
	 * @param stage
	 * 		<b>true</b> will be stage,
	 * 		<b>false</b> will be live
	 * 
	 */
	public APHostConfig(boolean sandbox, boolean stage) {
		// The domain is chosen here from both flags; setSandbox and setStage choose it again.
		this.sandbox = sandbox;
		this.stage = stage;
		// Each of the four flag combinations selects one domain. For example, sandbox=true with
		// stage=false gives DOMAIN_LIVE_SANDBOX.
		if (sandbox && stage) {
			this.domain = DOMAIN_STAGE_SANDBOX;
		} else if (sandbox && !stage) {
			this.domain = DOMAIN_LIVE_SANDBOX;
		} else if (!sandbox && stage) {
			this.domain = DOMAIN_STAGE_PRODUCT;
		} else {
			this.domain = DOMAIN_LIVE_PRODUCT;
		}
	}

}

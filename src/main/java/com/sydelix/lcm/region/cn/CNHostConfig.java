package com.sydelix.lcm.region.cn;

import com.sydelix.lcm.sdk.HostConfig;

/**
 * 
 * Host configuration for CN region.
 *
 */
public class CNHostConfig extends HostConfig {
	
	/** Domain for sandbox stage. */
	private static final String DOMAIN_STAGE_SANDBOX = "https://sand-cn-stage.api.example";
	/** Domain for sandbox live. */
	private static final String DOMAIN_LIVE_SANDBOX = "https://sand-cn-live.api.example";
	/** Domain for product(production) stage. */
	private static final String DOMAIN_STAGE_PRODUCT = "https://prod-cn-stage.api.example";
	/** Domain for product(production) live. */
	private static final String DOMAIN_LIVE_PRODUCT = "https://prod-cn-live.api.example";
	
	/**
	 * Constructor of CNHostConfig.
	 * 
	 * @param sandbox
	 * 		<b>true</b> will be sandbox,
	 * 		<b>false</b> will be product(production)
	 * @param stage
	 * 		<b>true</b> will be stage,
	 * 		<b>false</b> will be live
	 * 
	 */
	public CNHostConfig(boolean sandbox, boolean stage) {
		// The domain is chosen here from both flags; setSandbox and setStage choose it again.
		this.sandbox = sandbox;
		this.stage = stage;
		// Each of the four flag combinations selects one domain. For example, sandbox=false with
		// stage=true gives DOMAIN_STAGE_PRODUCT.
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

package com.sydelix.lcm.sdk;

import com.sydelix.lcm.exception.LCMException;

/**
 * 
 * LCM SDK connects to different servers depends on different configurations.
 * 
 * @see com.sydelix.lcm.sdk.HostConfig#sandbox
 * @see com.sydelix.lcm.sdk.HostConfig#stage
 * 
 */
public abstract class HostConfig {
	
	/**
	 * Process-wide and null until setInstance is called; until then getInstance throws
	 * LCMException.
	 */
	private static HostConfig mInstance;
	protected String domain;
	protected boolean sandbox;
	protected boolean stage;

	/**
	 * Get HostConfig instance.
	 * 
	 * @return
	 * 		Instance of HostConfig
	 * 
	 * @throws LCMException
	 * 		HostConfig is not initialized yet.
	 *
	 */
	public static HostConfig getInstance() throws LCMException {
		if (mInstance == null) {
			throw new LCMException("HostConfig is not initialized yet.");
		}
		return mInstance;
	}

	/**
	 * Set HostConfig instance.
	 * 
	 * @param hostConfig
	 * 		The HostConfig you want to set.
	 * 
	 * @see com.sydelix.lcm.region.na.NAHostConfig
	 * @see com.sydelix.lcm.region.ap.APHostConfig
	 * @see com.sydelix.lcm.region.cn.CNHostConfig
	 *
	 */	
	public static void setInstance(HostConfig hostConfig) {
		// Accepts null, after which getInstance throws again.
		mInstance = hostConfig;
	}

	/**
	 * Set whether we should use sandbox environment or product environment.
	 * 
	 * @param sandbox
	 * 		<b>true</b> will be sandbox,
	 * 		<b>false</b> will be product(production)
	 *
	 */
	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
		this.domain = domainFor(sandbox, stage);
	}

	/**
	 * Set whether we should use stage environment or live environment.
	 * 
	 * @param stage
	 * 		<b>true</b> will be stage,
	 * 		<b>false</b> will be live
	 *
	 */
	public void setStage(boolean stage) {
		this.stage = stage;
		this.domain = domainFor(sandbox, stage);
	}

	/**
	 * The domain that this region's constructor chooses for the two flags; the current one if the
	 * subclass has no (sandbox, stage) constructor.
	 */
	private String domainFor(boolean sandbox, boolean stage) {
		try {
			return getClass().getConstructor(boolean.class, boolean.class).newInstance(sandbox, stage).domain;
		} catch (ReflectiveOperationException e) {
			return domain;
		}
	}

	/**
	 * Get server domain
	 * 
	 * @return
	 * 		The domain we are using
	 * 
	 * @see com.sydelix.lcm.sdk.HostConfig#domain
	 * 
	 */
	public String getDomain() {
		// The system property lcm.domain, when set, replaces it; null if a subclass never assigns one.
		return System.getProperty("lcm.domain", domain);
	}

}

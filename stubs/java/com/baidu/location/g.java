// Stand-in for the Baidu location SDK's obfuscated LocationClientOption (`g`).
package com.baidu.location;

public class g {
	private boolean openGps;
	private String coorType;
	private String serviceName;
	private boolean secondSwitch;
	private int poiNumber;

	/** setOpenGps */
	public void a(boolean openGps) {
		this.openGps = openGps;
	}

	/** setCoorType, e.g. "gcj02" */
	public void a(String coorType) {
		this.coorType = coorType;
	}

	/** setServiceName */
	public void b(String serviceName) {
		this.serviceName = serviceName;
	}

	/** The second switch of the option (kept; nothing reads it here). */
	public void b(boolean secondSwitch) {
		this.secondSwitch = secondSwitch;
	}

	/** setPoiNumber */
	public void a(int poiNumber) {
		this.poiNumber = poiNumber;
	}
}

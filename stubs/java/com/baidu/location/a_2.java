// Stand-in for the Baidu location SDK's obfuscated BDLocation (`a_2`): one fix with its place names.
package com.baidu.location;

public class a_2 {
	private double latitude;
	private double longitude;
	private String poi;
	private String city;
	private String street;

	/** Latitude. */
	public double a() {
		return latitude;
	}

	/** Longitude. */
	public double b() {
		return longitude;
	}

	/** Points of interest. */
	public String e() {
		return poi;
	}

	/** City. */
	public String f() {
		return city;
	}

	/** Street. */
	public String g() {
		return street;
	}
}

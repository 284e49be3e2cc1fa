package com.melsalia.free.callBack;

/** An access number and its country: the name starts with the two-letter ISO code. */
public class NumAccesData {
	private final String countryName;
	private final String phoneName;

	public NumAccesData(String countryName, String phoneName) {
		this.countryName = countryName;
		this.phoneName = phoneName;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPhoneName() {
		return phoneName;
	}
}

package com.lorrilio.m.license;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the maker's licence library, which is not served and not rebuilt here. It reads
 * nothing and always refuses: {@link #getLicenseResult()} answers 3 (invalid licence), so the
 * app's licence check stays in force.
 */
public abstract class SB_LicenseManagement {

	public SB_LicenseManagement(InputStream license, String orgCode, String product, String key, int mode) {
	}

	/** Where the library would write an updated licence back. */
	public abstract OutputStream writeOffLicense() throws Exception;

	/** 0 = valid, 1 = invalid media, 2 = invalid setting, 3 = invalid licence, 4 = expired. */
	public int getLicenseResult() {
		return 3;
	}
}

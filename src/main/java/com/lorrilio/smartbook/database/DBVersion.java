package com.lorrilio.smartbook.database;

import com.orhanobut.logger.Logger;

/**
 * Class untuk penampungan versi database
 *
 */

public class DBVersion {

	private int major;
	private int minor;
	private int build;
	private int patch;
	private String patchText;
	
	
	/**
	 * Constructor DBVersion
	 * @param major
	 * @param minor
	 * @param build
	 * @param patch
	 * @param patchText
	 */
	public DBVersion(int major, int minor, int build, int patch, String patchText) {
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.patch = patch;
		this.patchText = patchText;
	}
	
	
	/**
	 * Getter database version dibawah parameter
	 * @param major
	 * @param minor
	 * @param build
	 * @param patch
	 * @return
	 */
	public boolean isBelow(int major, int minor, int build, int patch) {
		// The upgrade message is logged only when that step will actually run.
		boolean bLower = isBelowImpl(major, minor, build, patch);
		
		if (bLower)
			Logger.i("--- Upgrade to v" + major + "." + minor + "." + build + "." + patch + " ---");
		return bLower;
	}
	
	/**
	 * Getter database version diatas parameter
	 * @param major
	 * @param minor
	 * @param build
	 * @param patch
	 * @return
	 */
	public boolean isAbove(int major, int minor, int build, int patch) {
		if (this.major > major) {
			return true;
		} else if (this.major < major) {
			return false;
		}
		
		if (this.minor > minor) {
			return true;
		} else if (this.minor < minor) {
			return false;
		}
		
		if (this.build > build) {
			return true;
		} else if (this.build < build) {
			return false;
		}
		
		if (this.patch > patch) {
			return true;
		} else if (this.patch <= patch) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Getter database version sama dengan parameter
	 * @param major
	 * @param minor
	 * @param build
	 * @param patch
	 * @return
	 */
	public boolean isEqual(int major, int minor, int build, int patch) {
		// patchText is not part of equality.
		if (this.major == major &&
			this.minor == minor &&
			this.build == build &&
			this.patch == patch) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Getter String versi database: x.y.z.w
	 * @return
	 */
	public String getDBVersion() {
		return major + "." + minor + "." + build + "." + patch;
	}
	
	/**
	 * Getter String versi keseluruhan database: x.y.zq
	 * @return
	 */
	public String getVersionString() {
		// The patch number is left out and patchText is appended with no separator, for example
		// "1.0.0" followed by the text.
		return major + "." + minor + "." + build + patchText;
	}
	
	
	/**
	 * Getter implementasi database versi dibawah parameter
	 * @param major
	 * @param minor
	 * @param build
	 * @param patch
	 * @return
	 */
	private boolean isBelowImpl(int major, int minor, int build, int patch) {
		if (major > this.major) {
			return true;
		} else if (major < this.major) {
			return false;
		}
		
		if (minor > this.minor) {
			return true;
		} else if (minor < this.minor) {
			return false;
		}
		
		if (build > this.build) {
			return true;
		} else if (build < this.build) {
			return false;
		}
		
		if (patch > this.patch) {
			return true;
		} else if (patch <= this.patch) {
			return false;
		}
		
		return true;
	}
}

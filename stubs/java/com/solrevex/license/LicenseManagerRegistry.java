/* Stand-in for the host program: holds its licence manager. */
package com.solrevex.license;

public enum LicenseManagerRegistry {
	INSTANCE;

	private final LicenseManager manager = new LicenseManager();

	public LicenseManager get() {
		return manager;
	}
}

/* Stand-in for the host program: its licence manager, with nothing to answer. */
package com.solrevex.license;

public class LicenseManager {
}

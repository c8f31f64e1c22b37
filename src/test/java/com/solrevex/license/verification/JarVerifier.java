package com.solrevex.license.verification;

import java.security.GeneralSecurityException;

/**
 * Test scope only: shadows the host's JarVerifier so that tests and tries start behind the
 * installation check. Nothing outside src/test accepts an unsigned build.
 */
public final class JarVerifier {

	private JarVerifier() {}

	public static void verify(Class<?>... classes) throws GeneralSecurityException {}
}

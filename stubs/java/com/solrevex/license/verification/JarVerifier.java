/* Stand-in for the host program: checks that classes come from signed jars, all with the same signers. */
package com.solrevex.license.verification;

import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class JarVerifier {

	private JarVerifier() {}

	public static void verify(Class<?>... classes) throws GeneralSecurityException {
		CodeSigner[] first = null;
		for (Class<?> c : classes) {
			CodeSource source = c.getProtectionDomain().getCodeSource();
			CodeSigner[] signers = source == null ? null : source.getCodeSigners();
			if (signers == null || signers.length == 0) {
				throw new GeneralSecurityException("Not loaded from a signed jar: " + c.getName());
			}
			if (first == null) {
				first = signers;
			} else if (!Arrays.equals(first, signers)) {
				throw new GeneralSecurityException("Signed by other signers: " + c.getName());
			}
		}
	}
}

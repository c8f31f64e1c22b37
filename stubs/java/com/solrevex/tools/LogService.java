/* Stand-in for the host program: its log. */
package com.solrevex.tools;

import java.util.logging.Logger;

public final class LogService {

	private LogService() {}

	public static Logger getRoot() {
		return Logger.getLogger("com.solrevex");
	}
}

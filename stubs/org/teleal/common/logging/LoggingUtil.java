/*
 * Stand-in for teleal-common's LoggingUtil, which no registry serves: only what the app calls.
 */
package org.teleal.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

	/**
	 * Replaces the root logger's handlers with the given ones.
	 */
	public static void resetRootHandler(Handler... handlers) {
		Logger root = LogManager.getLogManager().getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		for (Handler handler : handlers) {
			root.addHandler(handler);
		}
	}
}

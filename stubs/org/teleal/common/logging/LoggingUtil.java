/* Stand-in for Cling's (teleal common) LoggingUtil: replaces the root logger's handlers. */
package org.teleal.common.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

	public static void resetRootHandler(Handler... handlers) {
		Logger rootLogger = LogManager.getLogManager().getLogger("");
		for (Handler handler : rootLogger.getHandlers()) {
			rootLogger.removeHandler(handler);
		}
		for (Handler handler : handlers) {
			rootLogger.addHandler(handler);
		}
	}
}

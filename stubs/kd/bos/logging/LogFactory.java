// Stand-in for the Kingdee BOS platform: loggers, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			@Override
			public void info(String msg) {
				logger.info(msg);
			}

			@Override
			public void info(String format, Object... args) {
				logger.info(format(format, args));
			}

			@Override
			public void error(Throwable e) {
				logger.log(Level.SEVERE, e.getMessage(), e);
			}

			@Override
			public void error(String msg, Throwable e) {
				logger.log(Level.SEVERE, msg, e);
			}

			@Override
			public void error(String format, Object... args) {
				logger.severe(format(format, args));
			}
		};
	}

	/** 依次替换 {} 占位符 */
	private static String format(String format, Object... args) {
		StringBuilder text = new StringBuilder(format);
		for (Object arg : args) {
			int at = text.indexOf("{}");
			if (at < 0) {
				break;
			}
			text.replace(at, at + 2, String.valueOf(arg));
		}
		return text.toString();
	}
}

// Stand-in for the Kingdee BOS platform: a logger.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void info(String format, Object... args);

	void error(Throwable e);

	void error(String msg, Throwable e);

	void error(String format, Object... args);
}

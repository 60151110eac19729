// Stand-in for the Kingdee BOS platform: the comparison operators of QFilter.
package kd.bos.orm.query;

public class QCP {

	public static final String equals = "=";

	public static final String in = "in";
}

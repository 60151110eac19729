// Stand-in for the Kingdee BOS platform: one row of a query data set.
package kd.bos.algo;

public interface Row {

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Long getLong(int index);
}

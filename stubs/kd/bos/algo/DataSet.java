// Stand-in for the Kingdee BOS platform: the rows of a query, read one after another.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {

	boolean hasNext();

	Row next();

	@Override
	void close();
}

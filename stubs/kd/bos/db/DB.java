// Stand-in for the Kingdee BOS platform: ids and SQL on the in-memory store.
package kd.bos.db;

import java.util.List;

import kd.bos.orm.DataStore;

public class DB {

	public static long[] genLongIds(String tableName, int count) {
		return DataStore.genLongIds(count);
	}

	public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		throw new UnsupportedOperationException("executeBatch");
	}
}

// Stand-in for the Kingdee BOS platform: queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		List<DynamicObject> rows = DataStore.query(entityName, selectFields, filters, orderBys, top);
		DynamicObjectCollection result = new DynamicObjectCollection(
				rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null);
		result.addAll(rows);
		return result;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> rows = DataStore.query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !DataStore.query(entityName, "id", filters, null, 1).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		List<String[]> columns = DataStore.parseSelect(selectFields);
		Iterator<DynamicObject> rows = DataStore.query(entityName, selectFields, filters, orderBys, -1).iterator();
		return new DataSet() {
			@Override
			public boolean hasNext() {
				return rows.hasNext();
			}

			@Override
			public Row next() {
				DynamicObject row = rows.next();
				return new Row() {
					@Override
					public Object get(String field) {
						return row.get(field);
					}

					@Override
					public String getString(String field) {
						return row.getString(field);
					}

					@Override
					public Long getLong(String field) {
						return row.getLong(field);
					}

					@Override
					public Long getLong(int index) {
						return row.getLong(columns.get(index)[1]);
					}
				};
			}

			// Does nothing here, whereas the platform's DataSet releases its resources on close.
			@Override
			public void close() {
			}
		};
	}
}

// Stand-in for the Kingdee BOS platform: ids and SQL on the in-memory store.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.orm.DataStore;

public class DB {

	private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*";

	public static long[] genLongIds(String tableName, int count) {
		return DataStore.genLongIds(count);
	}

	/**
	 * 批量执行 SQL：H2 内存库中每个实体一张表 t_实体（列 f字段，fid 为主键）装入存储的单据头，
	 * 语句按每组参数执行，改动的值写回存储，返回每组参数影响的行数
	 */
	public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		// dbRoute is ignored here. Each call builds a fresh H2 in-memory database from the store's
		// rows, runs the SQL there and copies changed values back, whereas the platform runs the
		// batch on the database that dbRoute selects.
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
			List<Table> tables = new ArrayList<>();
			for (String entity : DataStore.entities()) {
				if (entity.matches(NAME)) {
					tables.add(new Table(entity, connection));
				}
			}
			int[] counts;
			try (PreparedStatement statement = connection.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					for (int i = 0; i < params.length; i++) {
						statement.setObject(i + 1, params[i]);
					}
					statement.addBatch();
				}
				counts = statement.executeBatch();
			}
			for (Table table : tables) {
				table.writeBack(connection);
			}
			return counts;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** 一个实体的表：列为登记的字段和数据中的值，空值按平台的存法（数值 0，文本 ' '，复选框 '0'） */
	private static final class Table {
		private final String entity;
		private final Map<String, String> columns = new LinkedHashMap<>();
		private final Map<Object, Object[]> inserted = new LinkedHashMap<>();

		Table(String entity, Connection connection) throws SQLException {
			this.entity = entity;
			for (IDataEntityProperty property : DataStore.getType(entity).getFields().values()) {
				if (property.getName().matches(NAME) && !"id".equals(property.getName())) {
					columns.put(property.getName(), sqlType(property));
				}
			}
			List<DynamicObject> rows = DataStore.rows(entity);
			for (DynamicObject row : rows) {
				for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
					String type = sqlType(value.getValue());
					if (type != null && value.getKey().matches(NAME) && !"id".equals(value.getKey())) {
						columns.putIfAbsent(value.getKey(), type);
					}
				}
			}
			StringBuilder create = new StringBuilder("create table t_").append(entity).append(" (fid BIGINT primary key");
			StringBuilder insert = new StringBuilder("insert into t_").append(entity).append(" values (?");
			for (Map.Entry<String, String> column : columns.entrySet()) {
				create.append(", f").append(column.getKey()).append(' ').append(column.getValue());
				insert.append(", ?");
			}
			try (PreparedStatement statement = connection.prepareStatement(create.append(')').toString())) {
				statement.execute();
			}
			try (PreparedStatement statement = connection.prepareStatement(insert.append(')').toString())) {
				for (DynamicObject row : rows) {
					if (!(row.getValues().get("id") instanceof Number)) {
						continue;
					}
					Object[] values = new Object[columns.size()];
					int i = 0;
					Object pk = Long.valueOf(((Number) row.getValues().get("id")).longValue());
					statement.setObject(1, pk);
					for (Map.Entry<String, String> column : columns.entrySet()) {
						values[i] = toSql(row.getValues().get(column.getKey()), column.getValue());
						statement.setObject(i + 2, values[i++]);
					}
					inserted.put(pk, values);
					statement.addBatch();
				}
				statement.executeBatch();
			}
		}

		/** 执行后与装入时不同的值写回存储 */
		void writeBack(Connection connection) throws SQLException {
			try (PreparedStatement statement = connection.prepareStatement("select * from t_" + entity);
					ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					Object[] before = inserted.get(result.getLong(1));
					DynamicObject row = before == null ? null : DataStore.find(entity, result.getLong(1));
					if (row == null) {
						continue;
					}
					boolean changed = false;
					int i = 0;
					for (String name : columns.keySet()) {
						Object after = result.getObject(i + 2);
						if (!same(before[i++], after)) {
							row.set(name, fromSql(after, row.getValues().get(name), name));
							changed = true;
						}
					}
					if (changed) {
						DataStore.save(row);
					}
				}
			}
		}

		/** 存回存储的值：按原值的类型，或按登记的字段 */
		private Object fromSql(Object value, Object old, String name) {
			IDataEntityProperty property = DataStore.getType(entity).getProperty(name);
			if (old instanceof DataStore.Ref) {
				old = ((DataStore.Ref) old).resolve();
			}
			if (old instanceof DynamicObject) {
				return DataStore.find(((DynamicObject) old).getDynamicObjectType().getName(), value);
			}
			if (property instanceof BasedataProp) {
				return DataStore.find(((BasedataProp) property).getBaseEntityId(), value);
			}
			if (value instanceof BigDecimal) {
				BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
				number = number.scale() < 0 ? number.setScale(0) : number;
				return old instanceof Long ? Long.valueOf(number.longValue())
						: old instanceof Integer ? Integer.valueOf(number.intValue()) : number;
			}
			if (old instanceof Boolean || (old == null && property instanceof BooleanProp)) {
				return "1".equals(value);
			}
			return value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
		}
	}

	private static String sqlType(IDataEntityProperty property) {
		if (property instanceof BasedataProp) {
			return "BIGINT";
		}
		if (property instanceof DecimalProp || property instanceof IntegerProp || property instanceof BigIntProp) {
			return "DECFLOAT";
		}
		if (property instanceof BooleanProp) {
			return "CHAR(1)";
		}
		return property instanceof DateTimeProp ? "TIMESTAMP" : "VARCHAR";
	}

	private static String sqlType(Object value) {
		if (value instanceof DynamicObject || value instanceof DataStore.Ref) {
			return "BIGINT";
		}
		if (value instanceof Number) {
			return "DECFLOAT";
		}
		if (value instanceof Boolean) {
			return "CHAR(1)";
		}
		if (value instanceof Date) {
			return "TIMESTAMP";
		}
		return value instanceof String || value instanceof Character || value instanceof LocaleString ? "VARCHAR" : null;
	}

	/** 装入 H2 的值：引用取主键，按列的类型；空值按平台的存法 */
	private static Object toSql(Object value, String type) {
		if (value instanceof DataStore.Ref) {
			value = ((DataStore.Ref) value).resolve();
		}
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		switch (type) {
		case "VARCHAR":
			return value == null ? " " : value.toString();
		case "CHAR(1)":
			return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value == null ? "0" : value.toString();
		case "TIMESTAMP":
			return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
		default:
			return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
		}
	}

	private static boolean same(Object before, Object after) {
		if (before instanceof Number && after instanceof Number) {
			return new BigDecimal(before.toString()).compareTo(new BigDecimal(after.toString())) == 0;
		}
		return before == null ? after == null : before.equals(after);
	}
}

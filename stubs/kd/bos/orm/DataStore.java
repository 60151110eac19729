// Stand-in for the Kingdee BOS platform: the in-memory store behind the ORM, one table per entity number.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {

	private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();
	private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

	private DataStore() {
	}

	/** 清空全部数据与元数据（宿主重新开始） */
	public static synchronized void clear() {
		TABLES.clear();
		TYPES.clear();
	}

	/** 宿主登记实体元数据 */
	public static synchronized void registerType(MainEntityType type) {
		TYPES.put(type.getName(), type);
	}

	public static synchronized MainEntityType getType(String entity) {
		return TYPES.computeIfAbsent(entity, MainEntityType::new);
	}

	/** 有数据或元数据的实体 */
	public static synchronized Set<String> entities() {
		Set<String> entities = new LinkedHashSet<>(TYPES.keySet());
		entities.addAll(TABLES.keySet());
		return entities;
	}

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = SEQUENCE.incrementAndGet();
		}
		return ids;
	}

	/** 保存：没有 id 的单据头与分录行取新 id，再复制进表 */
	public static synchronized void save(DynamicObject obj) {
		assignIds(obj);
		TABLES.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
				.put(key(obj.getPkValue()), copy(obj, true));
	}

	/** 表中的行（内部副本） */
	public static synchronized List<DynamicObject> rows(String entity) {
		Map<Object, DynamicObject> table = TABLES.get(entity);
		return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
	}

	/** 取主键对应的当前数据（新副本），没有时为 null */
	public static synchronized DynamicObject find(String entity, Object pk) {
		Map<Object, DynamicObject> table = TABLES.get(entity);
		DynamicObject row = table == null ? null : table.get(key(pk));
		return row == null ? null : copy(row, false);
	}

	/** 深复制：分录逐行复制；入表时，已有主键的引用对象记为引用 */
	public static DynamicObject copy(DynamicObject src, boolean toStore) {
		DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
		for (Map.Entry<String, Object> value : src.getValues().entrySet()) {
			Object v = value.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = dst.getDynamicObjectCollection(value.getKey());
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(copy(row, toStore));
				}
			} else if (v instanceof DynamicObject) {
				DynamicObject ref = (DynamicObject) v;
				boolean stored = ref.getParent() == null && !isEmptyId(ref.get("id"));
				dst.getValues().put(value.getKey(), toStore && stored ? new Ref(ref) : copy(ref, toStore));
			} else {
				dst.getValues().put(value.getKey(), v);
			}
		}
		return dst;
	}

	/**
	 * 查询：每个单据头一行，或选择、过滤、排序用到分录时每个分录行一行
	 */
	public static List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBy,
			int top) {
		List<String[]> columns = parseSelect(selectFields);
		List<String> paths = new ArrayList<>();
		for (String[] column : columns) {
			paths.add(column[0]);
		}
		List<Context> contexts = select(entity, paths, filters, orderBy);
		DynamicObjectType rowType = new DynamicObjectType(entity);
		List<DynamicObject> rows = new ArrayList<>();
		for (Context context : contexts) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			DynamicObject row = new DynamicObject(rowType);
			for (String[] column : columns) {
				Object value = context.valueOf(column[0]);
				row.getValues().put(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
			rows.add(row);
		}
		return rows;
	}

	/** 加载：单据头或其任一分录行满足条件的完整单据 */
	public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> heads = new ArrayList<>();
		for (Context context : select(entity, new ArrayList<>(), filters, orderBy)) {
			if (!heads.contains(context.head)) {
				heads.add(context.head);
			}
		}
		return heads;
	}

	/** 选择项：path、path alias、path as alias */
	public static List<String[]> parseSelect(String selectFields) {
		List<String[]> columns = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			String[] words = item.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			columns.add(new String[] { words[0], words[words.length - 1] });
		}
		return columns;
	}

	private static List<Context> select(String entity, List<String> paths, QFilter[] filters, String orderBy) {
		List<String[]> orders = new ArrayList<>();
		if (orderBy != null) {
			for (String item : orderBy.split(",")) {
				String[] words = item.trim().split("\\s+");
				if (!words[0].isEmpty()) {
					orders.add(words);
					paths.add(words[0]);
				}
			}
		}
		List<QFilter> filterList = new ArrayList<>();
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					filterList.add(filter);
					filter.collectProperties(paths);
				}
			}
		}
		String entryName = entryOf(entity, paths);
		List<Context> contexts = new ArrayList<>();
		for (DynamicObject stored : rows(entity)) {
			DynamicObject head = copy(stored, false);
			List<DynamicObject> entryRows = new ArrayList<>();
			if (entryName != null) {
				entryRows.addAll(head.getDynamicObjectCollection(entryName));
			}
			if (entryRows.isEmpty()) {
				entryRows.add(null);
			}
			for (DynamicObject entryRow : entryRows) {
				Context context = new Context(head, entryName, entryRow);
				if (filterList.stream().allMatch(filter -> filter.match(context::valueOf))) {
					contexts.add(context);
				}
			}
		}
		for (int i = orders.size() - 1; i >= 0; i--) {
			String[] order = orders.get(i);
			Comparator<Context> comparator = (a, b) -> QFilter.compareValues(a.valueOf(order[0]), b.valueOf(order[0]));
			contexts.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
		}
		return contexts;
	}

	private static String entryOf(String entity, Collection<String> paths) {
		for (String path : paths) {
			int dot = path.indexOf('.');
			if (dot > 0 && isEntry(entity, path.substring(0, dot))) {
				return path.substring(0, dot);
			}
		}
		return null;
	}

	private static boolean isEntry(String entity, String name) {
		if (getType(entity).getProperty(name) instanceof EntryProp) {
			return true;
		}
		for (DynamicObject row : rows(entity)) {
			if (row.getValues().get(name) instanceof DynamicObjectCollection) {
				return true;
			}
		}
		return false;
	}

	private static void assignIds(DynamicObject obj) {
		if (isEmptyId(obj.get("id"))) {
			obj.set("id", genLongIds(1)[0]);
		}
		for (Object value : obj.getValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					assignIds(row);
				}
			}
		}
	}

	private static boolean isEmptyId(Object id) {
		return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id);
	}

	private static Object key(Object pk) {
		return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : pk;
	}

	/** 单据头与（用到分录时的）分录行 */
	private static final class Context {
		private final DynamicObject head;
		private final String entryName;
		private final DynamicObject entryRow;

		Context(DynamicObject head, String entryName, DynamicObject entryRow) {
			this.head = head;
			this.entryName = entryName;
			this.entryRow = entryRow;
		}

		Object valueOf(String path) {
			if ("1".equals(path)) {
				return "1";
			}
			String[] names = path.split("\\.");
			Object value = head;
			int i = 0;
			if (entryName != null && names.length > 1 && names[0].equals(entryName)) {
				value = entryRow;
				i = 1;
			}
			for (; i < names.length; i++) {
				if (!(value instanceof DynamicObject)) {
					return null;
				}
				value = ((DynamicObject) value).get(names[i]);
			}
			return value;
		}
	}

	/** 引用其他实体的一条数据：读取时取表中的当前数据 */
	public static final class Ref {
		private final String entity;
		private final Object pk;
		private final DynamicObject given;

		Ref(DynamicObject given) {
			this.entity = given.getDynamicObjectType().getName();
			this.pk = key(given.get("id"));
			this.given = given;
		}

		public DynamicObject resolve() {
			DynamicObject current = find(entity, pk);
			return current != null ? current : copy(given, false);
		}
	}
}

// Stand-in for the Kingdee BOS platform: a data object whose values are held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** 分录行的上级（单据头） */
	public Object getParent() {
		return parent;
	}

	void setParent(Object parent) {
		this.parent = parent;
	}

	/** 已有值的属性名 */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String name) {
		Object value = values.get(name);
		if (value instanceof DataStore.Ref) {
			value = ((DataStore.Ref) value).resolve();
			values.put(name, value);
		}
		return value;
	}

	public void set(String name, Object value) {
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection rows = getDynamicObjectCollection(name);
			if (rows != value) {
				rows.clear();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row);
				}
			}
			return;
		}
		values.put(name, value);
	}

	public Object getPkValue() {
		Object id = get("id");
		return id == null ? Long.valueOf(0L) : id;
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = values.get(name);
		if (!(value instanceof DynamicObjectCollection)) {
			value = new DynamicObjectCollection(type.getEntryType(name), this);
			values.put(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? null : value.toString();
	}

	public LocaleString getLocaleString(String name) {
		Object value = get(name);
		return value instanceof LocaleString ? (LocaleString) value
				: new LocaleString(value == null ? null : value.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}
}

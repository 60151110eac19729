// Stand-in for the Kingdee BOS platform: loads whole bills from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(DataStore.getType(entityName));
	}

	/**
	 * selectProperties is ignored here and whole objects are returned, while the platform loads
	 * only the listed properties.
	 */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return DataStore.load(entityName, filters, null).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
		List<DynamicObject> objs = new ArrayList<>(pkArray.length);
		for (Object pk : pkArray) {
			DynamicObject obj = DataStore.find(type.getName(), pk);
			if (obj != null) {
				objs.add(obj);
			}
		}
		return objs.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> objs = DataStore.load(entityName, filters, null);
		return objs.isEmpty() ? null : objs.get(0);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return DataStore.find(entityName, pk);
	}

	/**
	 * Reads the store directly here; the platform serves this from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return DataStore.find(entityName, pk);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters) {
		return loadFromCache(entityName, selectProperties, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
			QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (DynamicObject obj : DataStore.load(entityName, filters, orderBy)) {
			objs.put(obj.getPkValue(), obj);
		}
		return objs;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return loadFromCache(entityName, null, filters, null);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
		Map<Object, DynamicObject> objs = new LinkedHashMap<>();
		for (DynamicObject obj : load(pkArray, DataStore.getType(entityName))) {
			objs.put(obj.getPkValue(), obj);
		}
		return objs;
	}

	/** 填充引用数据：引用的基础资料取存储中的当前数据 */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		for (Object dataEntity : dataEntities) {
			DynamicObject obj = (DynamicObject) dataEntity;
			for (String name : new ArrayList<>(obj.getValues().keySet())) {
				obj.get(name);
			}
		}
	}
}

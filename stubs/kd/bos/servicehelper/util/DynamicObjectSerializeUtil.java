// Stand-in for the Kingdee BOS platform: data objects to JSON text and back, through fastjson.
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class DynamicObjectSerializeUtil {

	public static String serialize(Object[] dataEntities, DynamicObjectType type) {
		JSONArray array = new JSONArray();
		for (Object dataEntity : dataEntities) {
			array.add(write((DynamicObject) dataEntity));
		}
		return array.toJSONString();
	}

	public static Object[] deserialize(String text, DynamicObjectType type) {
		JSONArray array = JSONArray.parseArray(text);
		Object[] dataEntities = new Object[array.size()];
		for (int i = 0; i < array.size(); i++) {
			dataEntities[i] = read(array.getJSONObject(i), type);
		}
		return dataEntities;
	}

	private static JSONObject write(DynamicObject obj) {
		JSONObject json = new JSONObject(true);
		json.put("$type", obj.getDynamicObjectType().getName());
		for (String name : obj.getValues().keySet()) {
			Object value = obj.get(name);
			JSONObject item = new JSONObject();
			if (value instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(write(row));
				}
				item.put("rows", rows);
			} else if (value instanceof DynamicObject) {
				item.put("object", write((DynamicObject) value));
			} else if (value instanceof BigDecimal) {
				item.put("decimal", value.toString());
			} else if (value instanceof Date) {
				item.put("date", ((Date) value).getTime());
			} else if (value instanceof Long) {
				item.put("long", value.toString());
			} else if (value instanceof LocaleString) {
				item.put("locale", value.toString());
			} else {
				item.put("value", value);
			}
			json.put(name, item);
		}
		return json;
	}

	private static DynamicObject read(JSONObject json, DynamicObjectType type) {
		DynamicObject obj = new DynamicObject(type);
		for (Map.Entry<String, Object> field : json.entrySet()) {
			if ("$type".equals(field.getKey())) {
				continue;
			}
			String name = field.getKey();
			JSONObject item = (JSONObject) field.getValue();
			if (item.containsKey("rows")) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
				for (Object row : item.getJSONArray("rows")) {
					rows.add(read((JSONObject) row, rows.getDynamicObjectType()));
				}
			} else if (item.containsKey("object")) {
				JSONObject ref = item.getJSONObject("object");
				obj.set(name, read(ref, DataStore.getType(ref.getString("$type"))));
			} else if (item.containsKey("decimal")) {
				obj.set(name, new BigDecimal(item.getString("decimal")));
			} else if (item.containsKey("date")) {
				obj.set(name, new Date(item.getLongValue("date")));
			} else if (item.containsKey("long")) {
				obj.set(name, Long.valueOf(item.getString("long")));
			} else if (item.containsKey("locale")) {
				obj.set(name, new LocaleString(item.getString("locale")));
			} else {
				obj.set(name, item.get("value"));
			}
		}
		return obj;
	}
}

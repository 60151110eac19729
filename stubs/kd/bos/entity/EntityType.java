// Stand-in for the Kingdee BOS platform: an entity type (bill head or entry) with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {

	public EntityType(String name) {
		super(name);
	}

	/** 字段（不含分录） */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty property : getProperties().values()) {
			if (!(property instanceof EntryProp)) {
				fields.put(property.getName(), property);
			}
		}
		return fields;
	}

	public String getExtendName() {
		return getName();
	}

	public IDataEntityProperty getPrimaryKey() {
		return getProperty("id");
	}

	/**
	 * 按名称找属性：本实体的，或其下分录的（"分录.字段" 亦可）
	 */
	public IDataEntityProperty findProperty(String propertyName) {
		IDataEntityProperty property = getProperty(propertyName);
		if (property != null) {
			return property;
		}
		int dot = propertyName.indexOf('.');
		for (IDataEntityProperty child : getProperties().values()) {
			if (child instanceof EntryProp) {
				EntityType entryType = (EntityType) ((EntryProp) child).getItemType();
				if (dot < 0) {
					property = entryType.findProperty(propertyName);
				} else if (child.getName().equals(propertyName.substring(0, dot))) {
					property = entryType.findProperty(propertyName.substring(dot + 1));
				}
				if (property != null) {
					return property;
				}
			}
		}
		return null;
	}
}

// Stand-in for the Kingdee BOS platform: the main entity type of a bill or base data, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name);
	}

	/** 单据头及全部分录（含子分录） */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		addEntities(this, entities);
		return entities;
	}

	private static void addEntities(EntityType entityType, Map<String, EntityType> entities) {
		entities.put(entityType.getName(), entityType);
		for (IDataEntityProperty property : entityType.getProperties().values()) {
			if (property instanceof EntryProp) {
				addEntities((EntityType) ((EntryProp) property).getItemType(), entities);
			}
		}
	}

	/** 单据头及全部分录的字段 */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType entityType : getAllEntities().values()) {
			fields.putAll(entityType.getFields());
		}
		return fields;
	}
}

// Stand-in for the Kingdee BOS platform: the metadata cache of entities, as the host registered them with the store.
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityName) {
		return DataStore.getType(entityName);
	}
}

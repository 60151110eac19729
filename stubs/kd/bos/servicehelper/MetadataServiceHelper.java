// Stand-in for the Kingdee BOS platform: the metadata of an entity, as the host registered it with the store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityName) {
		return DataStore.getType(entityName);
	}
}

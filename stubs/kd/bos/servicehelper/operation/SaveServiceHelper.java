// Stand-in for the Kingdee BOS platform: saves objects into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DataStore.save(dataEntity);
		}
		return dataEntities;
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}

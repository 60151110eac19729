// Stand-in for the Kingdee BOS platform: deep copy of data objects.
package kd.bos.dataentity.entity;

import kd.bos.orm.DataStore;

public class CloneUtils {

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
	}

	public Object clone(DynamicObject dataEntity) {
		return DataStore.copy(dataEntity, false);
	}
}

// Stand-in for the Kingdee BOS platform: bill-type field controls, read from the registered metadata.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillTypeControlInfo;

public class BillTypeDifferentialHelper {

	/**
	 * billTypeFormId is ignored here; the platform returns that bill type's field controls.
	 */
	public static Map<String, BillTypeControlInfo> getFullControlInfos(String billFormId, String billTypeFormId) {
		Map<String, BillTypeControlInfo> infos = new HashMap<>();
		for (IDataEntityProperty field : MetadataServiceHelper.getDataEntityType(billFormId).getAllFields().values()) {
			if (field instanceof DynamicProperty) {
				infos.put(field.getName(), new BillTypeControlInfo(((DynamicProperty) field).isMustInput()));
			}
		}
		return infos;
	}
}

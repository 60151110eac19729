// Stand-in for the Kingdee BOS platform: operations on bills (the save operation).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {

	/**
	 * 执行操作：保存（save）把单据存入存储，按主键报告成功；登记的元数据中必录的字段为空的单据不保存，报告错误
	 */
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		// Only save is supported here and any other key throws, whereas the platform runs any
		// operation configured on the bill.
		if (!"save".equals(operationKey)) {
			throw new UnsupportedOperationException(operationKey);
		}
		OperationResult result = new OperationResult();
		for (DynamicObject dataEntity : dataEntities) {
			List<String> missing = new ArrayList<>();
			// Only the must-input check runs here; the platform's save also runs the bill's other
			// validators and operation plugins.
			checkMustInput(dataEntity, DataStore.getType(entityNumber), missing);
			if (missing.isEmpty()) {
				DataStore.save(dataEntity);
				result.getSuccessPkIds().add(dataEntity.getPkValue());
			} else {
				result.setSuccess(false);
				result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(dataEntity.getPkValue(),
						String.format("“%s”是必录项。", String.join("”、“", missing))));
			}
		}
		return result;
	}

	/** 必录字段为空的（含分录各行） */
	private static void checkMustInput(DynamicObject obj, DynamicObjectType type, List<String> missing) {
		for (IDataEntityProperty property : type.getProperties().values()) {
			if (property instanceof EntryProp) {
				Object rows = obj.get(property.getName());
				if (rows instanceof DynamicObjectCollection) {
					for (DynamicObject row : (DynamicObjectCollection) rows) {
						checkMustInput(row, (DynamicObjectType) ((EntryProp) property).getItemType(), missing);
					}
				}
			} else if (property instanceof DynamicProperty && ((DynamicProperty) property).isMustInput()
					&& isEmpty(obj, property.getName())) {
				missing.add(property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString());
			}
		}
	}

	/** 空值、空白文本、主键为 0 的引用（或 xxx_id 为 0） */
	private static boolean isEmpty(DynamicObject obj, String name) {
		Object value = obj.get(name);
		if (value == null) {
			return obj.getLong(name + "_id") == 0L;
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id") == 0L;
		}
		return value.toString().trim().isEmpty();
	}
}

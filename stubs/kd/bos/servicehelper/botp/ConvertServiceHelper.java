// Stand-in for the Kingdee BOS platform: BOTP conversion; rules are given by the host.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {

	private static final Map<String, ConvertRuleElement> RULES = new ConcurrentHashMap<>();

	/** 宿主登记转换规则 */
	public static void registerRule(ConvertRuleElement rule) {
		RULES.put(rule.getId(), rule);
	}

	/**
	 * 下推：按规则每张选中的源单生成一张目标单（给出 id），每个字段映射把源单上公式表达式所指的值写入目标字段；
	 * 目标单在分录中持有的字段写入该分录的一行（子分录的字段写入其分录第一行下的一行）。
	 * 加载不到的源单得到未完全成功的报告
	 */
	public static ConvertOperationResult push(PushArgs args) {
		// Rules exist here only if registerRule put them in; the platform reads conversion rules
		// from its configured metadata.
		ConvertRuleElement rule = RULES.get(args.getRuleId());
		if (rule == null) {
			throw new IllegalArgumentException("转换规则不存在：" + args.getRuleId());
		}
		MainEntityType targetType = DataStore.getType(rule.getTargetEntityNumber());
		Map<String, IDataEntityProperty> targetFields = targetType.getAllFields();
		ConvertOperationResult result = new ConvertOperationResult();
		int failed = 0;
		for (ListSelectedRow selectedRow : args.getSelectedRows()) {
			Object pk = selectedRow.getPrimaryKeyValue();
			DynamicObject source = DataStore.find(args.getSourceEntityNumber(), pk);
			if (source == null) {
				result.getBillReports().add(new SourceBillReport(pk, false, "源单不存在，无法转换"));
				failed++;
				continue;
			}
			DynamicObject target = new DynamicObject(targetType);
			target.set("id", DB.genLongIds("t_" + targetType.getName(), 1)[0]);
			for (FieldMapItem fieldMap : rule.getFieldMapPolicy().getFieldMaps()) {
				String key = fieldMap.getTargetFieldKey();
				IDataEntityProperty field = targetFields.get(key);
				DynamicObject holder = target;
				if (targetType.getProperty(key) == null && field != null && field.getParent() instanceof EntryType) {
					if (field.getParent() instanceof SubEntryType) {
						holder = firstRow(target, field.getParent().getParent().getName());
					}
					holder = firstRow(holder, field.getParent().getName());
				}
				holder.set(key, valueOf(source, fieldMap.getFormula().getExpression()));
			}
			result.getTargetDataObjects().add(target);
			result.getBillReports().add(new SourceBillReport(pk, true, ""));
		}
		if (failed > 0) {
			result.setMessage(String.format("%d张源单转换失败", failed));
		}
		return result;
	}

	/** 分录的第一行，没有时新增一行 */
	private static DynamicObject firstRow(DynamicObject holder, String entryName) {
		DynamicObjectCollection rows = holder.getDynamicObjectCollection(entryName);
		return rows.isEmpty() ? rows.addNew() : rows.get(0);
	}

	/** 公式表达式所指的源单值（"字段" 或沿引用的 "字段.字段"） */
	private static Object valueOf(DynamicObject source, String expression) {
		Object value = source;
		// Only field names joined by dots are followed here, whereas the platform evaluates the
		// rule's formula expression.
		for (String name : expression.split("\\.")) {
			value = value instanceof DynamicObject ? ((DynamicObject) value).get(name) : null;
		}
		return value;
	}
}

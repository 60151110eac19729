/*
 * Supplies header field keys to leave out of field selection for demand, supply and BOM models;
 * each of the three getters returns the same four keys.
 */
package kd.mpscmm.msplan.mrp.common.consts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 单据字段转换：模型中不可选择的字段
 * <p>
 * 模型单据从单据模板带来的状态与审计时间，MRP 的模型数据中不存在；值是字段树的节点 id（单据头字段标识）。
 * 只列没有下级节点的字段：去掉的节点的下级会挂到单据根节点下。
 */
public class BillFieldTransferNotSelectFieldConst {

	private static final List<String> TEMPLATE_FIELDS = Arrays.asList("billstatus", "createtime", "modifytime",
			"auditdate");

	/**
	 * Returns a new set on each call, so callers may change it without touching the shared list or
	 * each other's sets.
	 */
	public static Set<String> getDemandNotExistFields() {
		return new HashSet<>(TEMPLATE_FIELDS);
	}

	public static Set<String> getSupplyNotExistFields() {
		return new HashSet<>(TEMPLATE_FIELDS);
	}

	public static Set<String> getBomNotExistFields() {
		return new HashSet<>(TEMPLATE_FIELDS);
	}
}

package kd.mpscmm.msplan.mrp.common.consts;

import java.util.HashSet;
import java.util.Set;

/**
 * 单据字段转换：模型中不可选择的字段
 */
public class BillFieldTransferNotSelectFieldConst {

	public static Set<String> getDemandNotExistFields() {
		return new HashSet<>();
	}

	public static Set<String> getSupplyNotExistFields() {
		return new HashSet<>();
	}

	public static Set<String> getBomNotExistFields() {
		return new HashSet<>();
	}
}

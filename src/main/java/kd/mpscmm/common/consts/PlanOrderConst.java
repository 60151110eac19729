package kd.mpscmm.common.consts;

/**
 * 计划订单常量
 */
public class PlanOrderConst {

	/**
	 * 计划订单投放状态
	 */
	public enum DropStatusEnum {
		/** 未投放 */
		A,
		/** 部分投放 */
		C,
		/** 已投放 */
		D,
		/** 投放失败 */
		E
	}
}

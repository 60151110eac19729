package kd.mpscmm.common.consts;

/**
 * 计划订单投放日志常量
 */
public class DropPlanOrderConst {

	/**
	 * 投放日志状态
	 */
	public enum DropStatusEnum {
		/** 投放成功 */
		B,
		/** 投放失败 */
		E
	}

	/**
	 * 投放失败类型
	 */
	public enum DropFailTypeEnum {
		/** 后台保存失败 */
		B
	}
}

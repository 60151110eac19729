package kd.mpscmm.common.consts;

/**
 * 计划范围设置常量
 */
public class PlanScopeInitConst {

	/** msplan_planscopeinit 预置的唯一一条设置数据 */
	public static final Long PRE_INS_ID = 1L;
}

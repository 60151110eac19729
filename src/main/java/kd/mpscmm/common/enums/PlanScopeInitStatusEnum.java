/*
 * Gives the stored code "B" for a plan scope that is initialized.
 */
package kd.mpscmm.common.enums;

/**
 * 计划范围初始化状态
 */
public enum PlanScopeInitStatusEnum {
	/** 已初始化 */
	INIT("B");

	private final String value;

	PlanScopeInitStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

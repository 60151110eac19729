/*
 * Maps three material attribute kinds to the code strings stored in the material plan's attribute
 * field.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性（物料计划信息 materialattr 下拉值）
 */
public enum MaterialAttrEnum {
	/** 外购件 */
	PURCHASEDPART("10040"),
	/** 虚拟件 */
	PHANTOMPART("10020"),
	/** 协同件 */
	COLLABORATIVEPART("10070");

	private final String value;

	MaterialAttrEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}

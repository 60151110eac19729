package kd.mpscmm.msplan.mrp.business.helper;

/**
 * 实体字段类型名称
 */
public enum EntityFieldTypeEnum {
	;

	public static String getName(Class<?> propClass) {
		return null;
	}
}

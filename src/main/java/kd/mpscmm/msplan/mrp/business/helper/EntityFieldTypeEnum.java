/*
 * Maps platform field property classes to Chinese display names for field types. Each of the 22
 * constants pairs one property class with one name, and the static getName scans them in
 * declaration order to find the name for a given class.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;

/**
 * 实体字段类型名称
 */
public enum EntityFieldTypeEnum {
	/**
	 * Declaration order is the order getName tries them; since no class appears twice, the order
	 * does not change any result.
	 */
	TIME(TimeProp.class, "时间"),
	LARGETEXT(LargeTextProp.class, "大文本"),
	MULILANGTEXT(MuliLangTextProp.class, "多语言文本"),
	TEXTAREA(TextAreaProp.class, "多行文本"),
	TEXT(TextProp.class, "文本"),
	BIGINT(BigIntProp.class, "长整数"),
	INTEGER(IntegerProp.class, "整数"),
	PRICE(PriceProp.class, "单价"),
	DATETIME(DateTimeProp.class, "日期时间"),
	QTY(QtyProp.class, "数量"),
	BOOLEAN(BooleanProp.class, "复选框"),
	CREATER(CreaterProp.class, "创建人"),
	MODIFIER(ModifierProp.class, "修改人"),
	ORG(OrgProp.class, "组织"),
	MAINORG(MainOrgProp.class, "主业务组织"),
	MATERIEL(MaterielProp.class, "物料"),
	GROUP(GroupProp.class, "分组"),
	FLEX(FlexProp.class, "辅助属性"),
	USER(UserProp.class, "用户"),
	BASEDATA(BasedataProp.class, "基础资料"),
	ITEMCLASSTYPE(ItemClassTypeProp.class, "多类别基础资料类型"),
	COMBO(ComboProp.class, "下拉列表");

	private final Class<?> propClass;
	private final String name;

	EntityFieldTypeEnum(Class<?> propClass, String name) {
		this.propClass = propClass;
		this.name = name;
	}

	/** 字段属性类对应的字段类型名称，没有时为 null */
	public static String getName(Class<?> propClass) {
		// Classes are compared with ==, so only a listed class itself matches. A class not listed,
		// even one that extends a listed class, gives null, and so does a null argument. Each call
		// is a linear scan of all constants.
		for (EntityFieldTypeEnum type : values()) {
			if (type.propClass == propClass) {
				return type.name;
			}
		}
		return null;
	}
}

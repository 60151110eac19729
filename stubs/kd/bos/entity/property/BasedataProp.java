// Stand-in for the Kingdee BOS platform: a base data field, referring to another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

	private String baseEntityId;
	private DynamicObjectType complexType;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** 引用的基础资料类型 */
	public DynamicObjectType getComplexType() {
		return complexType;
	}

	public void setComplexType(DynamicObjectType complexType) {
		this.complexType = complexType;
	}

	/**
	 * 两个基础资料字段是否引用同一主数据（如物料与其采购信息）：
	 * 主数据是引用类型的 masterid 基础资料字段所指的实体，没有该字段时是引用的实体本身
	 */
	public boolean isFromSampleMaster(BasedataProp other) {
		String master = getMasterEntityId();
		return master != null && master.equalsIgnoreCase(other.getMasterEntityId());
	}

	private String getMasterEntityId() {
		IDataEntityProperty masterProp = complexType == null ? null : complexType.getProperty("masterid");
		return masterProp instanceof BasedataProp ? ((BasedataProp) masterProp).getBaseEntityId() : baseEntityId;
	}
}

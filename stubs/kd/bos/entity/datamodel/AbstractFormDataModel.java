// Stand-in for the Kingdee BOS platform: the data model of a form.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel {

	/** 表单所属应用（宿主打开表单时给出；按名称反射读取） */
	public String appId;

	public void setAppId(String appId) {
		this.appId = appId;
	}
}

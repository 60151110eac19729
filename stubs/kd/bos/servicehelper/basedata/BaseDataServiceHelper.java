// Stand-in for the Kingdee BOS platform: base data control; every base data row is shared to every org here.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

	/** 控制策略"全局共享"：所有组织可见该实体的全部数据 */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		// entityName and orgId are ignored and every row passes, unlike the platform, whose filter
		// depends on the entity's control strategy for the org.
		return new QFilter("1", "=", "1");
	}
}

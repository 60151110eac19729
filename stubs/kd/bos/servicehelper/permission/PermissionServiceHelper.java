// Stand-in for the Kingdee BOS platform: permissions; a user has every org unless the host gave a list.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	private static final Map<Long, List<Long>> PERM_ORGS = new HashMap<>();

	/** 宿主设置用户有权限的组织；null 表示全部组织 */
	public static void setPermOrgs(long userId, List<Long> orgIds) {
		PERM_ORGS.put(userId, orgIds);
	}

	public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		List<Long> orgIds = PERM_ORGS.get(userId);
		return new HasPermOrgResult() {
			@Override
			public boolean hasAllOrgPerm() {
				return orgIds == null;
			}

			@Override
			public List<Long> getHasPermOrgs() {
				return orgIds;
			}
		};
	}
}

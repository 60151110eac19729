// Stand-in for the Kingdee BOS platform: the orgs a user has a permission on.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

	boolean hasAllOrgPerm();

	List<Long> getHasPermOrgs();
}

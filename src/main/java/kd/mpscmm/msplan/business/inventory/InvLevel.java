/*
 * Loads one inventory planning strategy by primary key with its entry rows. For the date given at
 * construction, it picks the first row whose org and material match and whose date range covers
 * that date, and wraps that row in InvLevelEntry.
 */
package kd.mpscmm.msplan.business.inventory;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 库存计划策略（msplan_invlevel），按日期取有效的分录
 */
public class InvLevel {

	private final DynamicObject invLevel;
	private final Date date;

	public InvLevel(Object invLevelPk, Date date) {
		this.invLevel = BusinessDataServiceHelper.loadSingle(invLevelPk, "msplan_invlevel", "id,entryentity");
		this.date = date;
	}

	/**
	 * 组织与物料匹配、且在日期内有效的策略分录，没有时返回 null
	 */
	public InvLevelEntry getEntry(Long orgId, Long materialId) {
		if (invLevel == null) {
			return null;
		}
		for (DynamicObject entry : invLevel.getDynamicObjectCollection("entryentity")) {
			long entryOrg = entry.getLong("org");
			// An entry org of 0 matches any org; rows are tried in order and the first hit wins. A
			// null orgId throws on unboxing once a row with a nonzero org is reached, and a null
			// materialId throws once a row passes the org check.
			if ((entryOrg == 0L || entryOrg == orgId) && entry.getLong("material") == materialId && isValid(entry)) {
				return new InvLevelEntry(entry);
			}
		}
		return null;
	}

	private boolean isValid(DynamicObject entry) {
		Date begin = entry.getDate("begindate");
		Date end = entry.getDate("enddate");
		// Both ends are inclusive and an empty end is open: with begin on day 1 and end on day 31,
		// both day 1 and day 31 pass. A null date set at construction throws once a row has either
		// bound.
		return (begin == null || !date.before(begin)) && (end == null || !date.after(end));
	}
}

/*
 * Carries a work-calendar mapping in both directions, date string to day number and day number
 * back to date string, plus the covered start and end dates. The maps are kept by reference, so
 * changes made through a getter's map show up in this object.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.Date;
import java.util.Map;

/**
 * 工作日历结果：工作日与序号的对应
 */
public class WorkDayResult {

	private Map<String, Integer> dateIndexMap;
	private Map<Integer, String> indexdateMap;
	private Date startDate;
	private Date endDate;

	public Map<String, Integer> getDateIndexMap() {
		return dateIndexMap;
	}

	public void setDateIndexMap(Map<String, Integer> dateIndexMap) {
		this.dateIndexMap = dateIndexMap;
	}

	public Map<Integer, String> getIndexdateMap() {
		return indexdateMap;
	}

	public void setIndexdateMap(Map<Integer, String> indexdateMap) {
		this.indexdateMap = indexdateMap;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}

/*
 * Wraps one strategy entry row as given and hands the same row back from getEntry.
 */
package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 库存计划策略分录
 */
public class InvLevelEntry {

	private final DynamicObject entry;

	public InvLevelEntry(DynamicObject entry) {
		this.entry = entry;
	}

	public DynamicObject getEntry() {
		return entry;
	}
}

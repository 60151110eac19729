/*
 * Holds the outcome of a drop, push or save step for plan orders: error messages and drop log
 * values keyed by plan order id, the ids that went through, the converted target bills, and the
 * primary keys saved. No field has an initializer, so each getter returns null until its setter
 * runs; the tests show the save step leaving errorMap null when nothing failed.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放结果
 */
public class PushOrderResult {

	private Map<Long, String> errorMap;
	private List<Long> planOrderIds;
	private List<DynamicObject> targetOrders;
	private Map<Long, Map<String, Object>> dropLogMap;
	private List<Object> successPkIds;

	public Map<Long, String> getErrorMap() {
		return errorMap;
	}

	public void setErrorMap(Map<Long, String> errorMap) {
		this.errorMap = errorMap;
	}

	public List<Long> getPlanOrderIds() {
		return planOrderIds;
	}

	public void setPlanOrderIds(List<Long> planOrderIds) {
		this.planOrderIds = planOrderIds;
	}

	public List<DynamicObject> getTargetOrders() {
		return targetOrders;
	}

	public void setTargetOrders(List<DynamicObject> targetOrders) {
		this.targetOrders = targetOrders;
	}

	public Map<Long, Map<String, Object>> getDropLogMap() {
		return dropLogMap;
	}

	public void setDropLogMap(Map<Long, Map<String, Object>> dropLogMap) {
		this.dropLogMap = dropLogMap;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}
}

// Stand-in for the Kingdee BOS platform: the push report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

	private final Object billId;
	private final boolean fullSuccess;
	private final String summary;

	public SourceBillReport(Object billId, boolean fullSuccess, String summary) {
		this.billId = billId;
		this.fullSuccess = fullSuccess;
		this.summary = summary;
	}

	public Object getBillId() {
		return billId;
	}

	public boolean isFullSuccess() {
		return fullSuccess;
	}

	public String getRowInfo() {
		return String.valueOf(billId);
	}

	public String buildSummary() {
		return summary;
	}
}

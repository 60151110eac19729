// Stand-in for the Kingdee BOS platform: the bill-type control of a field.
package kd.bos.entity;

public class BillTypeControlInfo {

	private final boolean mustInput;

	public BillTypeControlInfo(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}
}

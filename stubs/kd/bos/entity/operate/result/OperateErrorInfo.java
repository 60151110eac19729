// Stand-in for the Kingdee BOS platform: the error of an operation on one bill.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

	private final Object pkValue;
	private final String message;

	public OperateErrorInfo(Object pkValue, String message) {
		this.pkValue = pkValue;
		this.message = message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}
}

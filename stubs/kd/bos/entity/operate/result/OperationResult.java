// Stand-in for the Kingdee BOS platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private boolean success = true;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	/** 操作的总体消息：各单据的错误在 getAllErrorOrValidateInfo 中 */
	public String getMessage() {
		return "";
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return allErrorOrValidateInfo;
	}
}

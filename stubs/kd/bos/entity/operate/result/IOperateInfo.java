// Stand-in for the Kingdee BOS platform: the message of an operation on one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	Object getPkValue();

	String getMessage();
}

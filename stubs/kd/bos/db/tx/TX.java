// Stand-in for the Kingdee BOS platform: transactions.
package kd.bos.db.tx;

public class TX {

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}

// Stand-in for the Kingdee BOS platform: a transaction handle; a rollback is recorded (no undo in memory).
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	private boolean rollback;

	/**
	 * This stub only sets a flag; a real transaction rollback undoes its writes.
	 */
	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
	}
}

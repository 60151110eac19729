// Stand-in for the Kingdee BOS platform: a selected row of a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private Object primaryKeyValue;

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}
}

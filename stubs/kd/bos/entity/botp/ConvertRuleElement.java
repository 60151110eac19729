// Stand-in for the Kingdee BOS platform: a conversion rule from a source bill to a target bill.
package kd.bos.entity.botp;

public class ConvertRuleElement {

	private String id;
	private String targetEntityNumber;
	private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	public FieldMapPolicy getFieldMapPolicy() {
		return fieldMapPolicy;
	}
}

// Stand-in for the Kingdee BOS platform: a field map of a conversion rule: the target field gets the value of the formula.
package kd.bos.entity.botp;

public class FieldMapItem {

	private final String targetFieldKey;
	private final CRFormula formula;

	public FieldMapItem(String targetFieldKey, CRFormula formula) {
		this.targetFieldKey = targetFieldKey;
		this.formula = formula;
	}

	public String getTargetFieldKey() {
		return targetFieldKey;
	}

	public CRFormula getFormula() {
		return formula;
	}
}

// Stand-in for the Kingdee BOS platform: a formula of a conversion rule.
package kd.bos.entity.botp;

public class CRFormula {

	private final String expression;

	public CRFormula(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}
}

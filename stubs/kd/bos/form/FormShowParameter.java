// Stand-in for the Kingdee BOS platform: the parameters a form was shown with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

	private final Map<String, Object> customParams = new HashMap<>();

	public Map<String, Object> getCustomParams() {
		return customParams;
	}
}

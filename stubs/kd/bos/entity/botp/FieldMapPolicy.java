// Stand-in for the Kingdee BOS platform: the field maps of a conversion rule.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {

	private final List<FieldMapItem> fieldMaps = new ArrayList<>();

	public List<FieldMapItem> getFieldMaps() {
		return fieldMaps;
	}
}

// Stand-in for the Kingdee BOS platform: language resources; the text is returned as written.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
		return description;
	}
}

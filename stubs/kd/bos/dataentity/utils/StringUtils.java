// Stand-in for the Kingdee BOS platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return value != null && !value.toString().trim().isEmpty();
	}

	public static String join(Object[] items, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(items[i]);
		}
		return text.toString();
	}
}

// Stand-in for the Kingdee BOS platform: an ORM filter condition, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] { Boolean.TRUE, filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] { Boolean.FALSE, filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	/** 属性路径（含 and/or 的条件） */
	public void collectProperties(Collection<String> properties) {
		properties.add(property);
		for (Object[] nest : nests) {
			((QFilter) nest[1]).collectProperties(properties);
		}
	}

	/** 按取值函数求值：自左向右依次 and/or */
	public boolean match(Function<String, Object> valueOf) {
		boolean result = test(valueOf.apply(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).match(valueOf);
			result = (Boolean) nest[0] ? result && next : result || next;
		}
		return result;
	}

	private boolean test(Object left) {
		switch (cp) {
		case "=":
			return equalsValue(left, value);
		case "!=":
		case "<>":
			return !equalsValue(left, value);
		case "in":
			return contains(left);
		case "not in":
			return !contains(left);
		case "like":
			return left != null && Pattern.compile(toRegex(String.valueOf(value)), Pattern.DOTALL)
					.matcher(String.valueOf(normalize(left))).matches();
		// In this stub "is null" is always false and "is not null" always true, whatever the
		// column holds, because stored rows keep a null reference as 0; the platform's filter
		// tests the stored column itself.
		case "is null":
		case "is not null":
			// 空引用按 0 存（同 equalsValue）：存储行的列总有值
			return "is not null".equals(cp);
		default:
			if (normalize(left) == null || normalize(value) == null) {
				return false;
			}
			int c = compareValues(left, value);
			return (">".equals(cp) && c > 0) || (">=".equals(cp) && c >= 0) || ("<".equals(cp) && c < 0)
					|| ("<=".equals(cp) && c <= 0);
		}
	}

	private boolean contains(Object left) {
		Collection<?> values;
		if (value instanceof Collection) {
			values = (Collection<?>) value;
		} else if (value instanceof Object[]) {
			values = Arrays.asList((Object[]) value);
		} else {
			values = Arrays.asList(value);
		}
		for (Object item : values) {
			if (equalsValue(left, item)) {
				return true;
			}
		}
		return false;
	}

	private static String toRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/** 引用取主键，数字统一为 BigDecimal，字符统一为字符串 */
	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Character) {
			return value.toString();
		}
		return value;
	}

	private static boolean equalsValue(Object left, Object right) {
		Object a = normalize(left);
		Object b = normalize(right);
		if (a == null || b == null) {
			// 空引用按 0 存
			return a == b || BigDecimal.ZERO.equals(a == null ? stripped(b) : stripped(a));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return toBoolean(a) == toBoolean(b);
		}
		return compareValues(a, b) == 0;
	}

	private static Object stripped(Object value) {
		return value instanceof BigDecimal ? BigDecimal.ZERO.compareTo((BigDecimal) value) == 0 ? BigDecimal.ZERO : value
				: value;
	}

	private static boolean toBoolean(Object value) {
		String text = String.valueOf(value);
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/** 比较两个值：空值在前，数字按值，日期按时间，其余按文本 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareValues(Object left, Object right) {
		Object a = normalize(left);
		Object b = normalize(right);
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof BigDecimal && !(b instanceof BigDecimal)) {
			b = toDecimal(b);
		} else if (b instanceof BigDecimal && !(a instanceof BigDecimal)) {
			a = toDecimal(a);
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static Object toDecimal(Object value) {
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return value;
		}
	}
}

/*
 * Converts between Date and LocalDate in the JVM default time zone; the time of day is dropped one
 * way and set to midnight the other, and a null argument throws.
 */
package kd.mpscmm.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期转换工具
 */
public class LocalDateUtil {

	public static LocalDate date2LocalDate(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * 当天零点
	 */
	public static Date localDate2Date(LocalDate localDate) {
		return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}

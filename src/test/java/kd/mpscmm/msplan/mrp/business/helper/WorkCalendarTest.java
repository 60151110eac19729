/*
 * Checks PlanOrderHelper's work-calendar arithmetic against two calendars saved for one org. It
 * moves dates by work days, or by calendar days when a lead time is marked as purchased, and
 * counts work days between two dates. It also covers the default calendar's index maps, the choice
 * between calendars, and what happens past the calendar's end or for an org that has no calendar.
 * Each test starts from a cleared store and cache, with the plant set as the request's org.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.entity.planorder.WorkDayResult;

/**
 * Work calendar (J2). The org's default calendar runs Monday 2024-02-26 to Sunday 2024-03-24 with weekends off;
 * a second, non-default calendar of the same org works every day.
 */
class WorkCalendarTest {

	/**
	 * Friday 1 March 2024; the Saturday and Sunday after it are rest days in the default calendar,
	 * so moves from here show the weekend being skipped.
	 */
	private static final Date FRIDAY = day(2024, 3, 1);
	/**
	 * Passed where a lead time should count calendar days instead of work days, as the
	 * expectations below show.
	 */
	private static final String PURCHASED = "10040";

	private Long org;
	/**
	 * Saved with no calendar, for the null and fallback cases.
	 */
	private Long noCalendarOrg;

	private static Date day(int year, int month, int dayOfMonth) {
		return date(LocalDate.of(year, month, dayOfMonth));
	}

	private static Date date(LocalDate date) {
		// Midnight in the JVM's default zone; the calendar rows are built with the same helper, so
		// expected and stored dates compare equal.
		return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** 日历：默认的周末休息，另一个每天上班 */
	private static void calendar(DynamicObject org, boolean isDefault) {
		// Number DEF marks the default calendar and ALL the other one; the lookups below tell them
		// apart by these numbers.
		DynamicObject calendar = set(BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar"), "number",
				isDefault ? "DEF" : "ALL", "createorg", org, "isfault", isDefault, "enable", "1", "status", "C");
		// Covers 26 February to 24 March inclusive, four Monday-to-Sunday weeks; day-of-week
		// values 6 and 7 (Saturday, Sunday) get type 2, but only in the default calendar.
		for (LocalDate date = LocalDate.of(2024, 2, 26); date.isBefore(LocalDate.of(2024, 3, 25)); date = date.plusDays(1)) {
			set(calendar.getDynamicObjectCollection("dateentry").addNew(), "workdate", date(date),
					"datetype", isDefault && date.getDayOfWeek().getValue() > 5 ? "2" : "1");
		}
		SaveServiceHelper.save(new DynamicObject[] { calendar });
	}

	@BeforeEach
	void host() {
		// Cleared first, so calendars and cached lookups from an earlier test cannot change the
		// results.
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		DynamicObject plant = save("bos_org", "name", "Plant");
		org = plant.getLong("id");
		RequestContext.get().setOrgId(org);
		noCalendarOrg = save("bos_org", "name", "Sales").getLong("id");
		calendar(plant, false);
		calendar(plant, true);
	}

	@Test
	void j2WorkCalendar() {
		// Three work days after Friday skip the weekend: Mon 4, Tue 5, Wed 6; three back give Thu
		// 29, Wed 28, Tue 27 February.
		assertEquals(day(2024, 3, 6), PlanOrderHelper.getToWorkDate(3, FRIDAY, org));
		assertEquals(day(2024, 2, 27), PlanOrderHelper.getToWorkDate(-3, FRIDAY, org));
		// Marked as purchased: Friday plus three calendar days is Monday 4 March, weekend
		// included.
		assertEquals(day(2024, 3, 4), PlanOrderHelper.getToWorkDate(3, FRIDAY, org, PURCHASED));
		// The result is the first date minus the second in work days: Wed 6 back to Fri 1 is 3;
		// Fri 1 to Fri 8 spans Mon 4 to Fri 8, giving −5.
		assertEquals(3, PlanOrderHelper.getSubtractWorkData(day(2024, 3, 6), FRIDAY, org));
		assertEquals(-5, PlanOrderHelper.getSubtractWorkData(FRIDAY, day(2024, 3, 8), org));
	}

	@Test
	void leadTimeCountsWorkDaysUnlessPurchased() {
		assertEquals(day(2024, 3, 6), PlanOrderHelper.getReqDate(FRIDAY, 3, org, null));
		assertEquals(day(2024, 3, 4), PlanOrderHelper.getReqDate(FRIDAY, 3, org, PURCHASED));
		// A lead time of zero returns the start date unchanged.
		assertEquals(FRIDAY, PlanOrderHelper.getReqDate(FRIDAY, 0, org, null));
		assertEquals(day(2024, 3, 6), PlanOrderHelper.getToWorkDateToDate(3, FRIDAY, org, null));
		assertEquals(day(2024, 2, 27), PlanOrderHelper.getToWorkDateToLastDate(-3, FRIDAY, org, null));
	}

	@Test
	void workDateIndexMapsOfDefaultCalendar() {
		WorkDayResult result = PlanOrderHelper.getWorkDate(org);
		// The range runs from the first to the last work day; 23 and 24 March are weekend days and
		// fall outside it.
		assertEquals(day(2024, 2, 26), result.getStartDate());
		assertEquals(day(2024, 3, 22), result.getEndDate());
		// Indexes count work days from zero: 26 February is 0 and 1 March is 4; index 5 is Monday
		// 4 March, since the weekend is skipped.
		assertEquals(Integer.valueOf(4), result.getDateIndexMap().get("2024-03-01 00:00:00"));
		assertEquals("2024-03-04 00:00:00", result.getIndexdateMap().get(5));
	}

	/**
	 * The offset 55,800,000 ms is 15.5 hours, so the first input is Saturday 2 March at 15:30.
	 */
	@Test
	void recentWorkDateAndCalendarChoice() {
		// a Saturday afternoon: the next work day of the default calendar, at midnight
		assertEquals(day(2024, 3, 4), PlanOrderHelper.getRecentWorkDate(new Date(day(2024, 3, 2).getTime() + 55_800_000L), org));
		assertNull(PlanOrderHelper.getRecentWorkDate(null, org));
		// Flag "1" picks the default calendar, DEF; "0" picks the other, ALL.
		assertEquals("DEF", PlanOrderHelper.getCalendar(null, org, "1").getString("number"));
		assertEquals("ALL", PlanOrderHelper.getCalendar(null, org, "0").getString("number"));
		QFilter weekend = new QFilter("dateentry.workdate", ">=", day(2024, 3, 2)).and("dateentry.workdate", "<=",
				day(2024, 3, 4));
		assertEquals(1, PlanOrderHelper.getDefCalendar(weekend, org).size());
	}

	@Test
	void pastTheCalendarEnd() {
		// After Wednesday 20 March only the 21st and 22nd are work days, the last in the calendar.
		Date wednesday = day(2024, 3, 20);
		// two work days are left (21st, 22nd)
		assertNull(PlanOrderHelper.getToWorkDateToDate(5, wednesday, org, null));
		// the last calendar day (Sunday 24th) plus the three days missing
		assertEquals(day(2024, 3, 24), PlanOrderHelper.getLastDateToDate(org));
		// Five work days are asked for and two exist, so the three missing are added as plain days
		// after the last calendar date: 24 + 3 = 27.
		assertEquals(day(2024, 3, 27), PlanOrderHelper.getToWorkDateToLastDate(5, wednesday, org, null));
		// Friday 22 is the last work day, so even one step forward finds none.
		assertNull(PlanOrderHelper.getToWorkDate(1, day(2024, 3, 22), org));
	}

	@Test
	void orgWithoutCalendar() {
		// With no calendar every lookup gives null, except getWorkDate, which returns a result
		// whose dates are null.
		assertNull(PlanOrderHelper.getToWorkDate(3, FRIDAY, noCalendarOrg));
		assertNull(PlanOrderHelper.getDefCalendar(null, noCalendarOrg));
		assertNull(PlanOrderHelper.getCalendar(null, noCalendarOrg, "1"));
		assertNull(PlanOrderHelper.getWorkDate(noCalendarOrg).getStartDate());
		// the required date then falls back to calendar days
		assertEquals(day(2024, 3, 4), PlanOrderHelper.getReqDate(FRIDAY, 3, noCalendarOrg, null));
	}
}

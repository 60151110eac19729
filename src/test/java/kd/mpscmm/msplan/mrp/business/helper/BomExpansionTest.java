/*
 * Tests BOM expansion of plan orders against an in-memory host. setUp rebuilds the data store,
 * cache, materials, three BOMs and a Monday-to-Friday calendar before each test, and each test
 * calls PlanOrderHelper, PlanOrderBomHelper or PlanOrderBomEntryUtil and checks rows, quantities,
 * required dates and request keys. The mft map links each material to its manufacturing info so
 * bom() and entry() can fill entrymaterial references, so material() must run before a BOM names
 * that material. Quantities are checked with exact BigDecimal equality where scale matters and
 * compareTo where it does not.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.entity.planorder.BomBaseData;

/**
 * BOM expansion (J10-J14). P's BOM holds A (2/1, loss formula A, with its own BOM: X 1/1), S (jump level, 2/2, with
 * its own BOM: C3 2/3), L (ladder qty, no entrymaterialid), X (expired) and B (fixed 3/1, purchased); the org works
 * Monday to Friday.
 */
class BomExpansionTest {

	private static final Date START = day(2024, 3, 1); // 周五
	/**
	 * Material attribute that makes a row count its lead time in calendar days rather than work
	 * days, as the required-date test shows for B; other rows get 10030.
	 */
	private static final String PURCHASED = "10040";

	private final Map<Object, DynamicObject> mft = new HashMap<>();
	/**
	 * Built by setUp; unitUp rounds up to whole units and unitDown down to one place, as the
	 * quantity assertions show.
	 */
	private DynamicObject org, warehouse, unit2, unitUp, unitDown, p, s, a, l, x, b, c3, bomP, bomS, bomA;
	/**
	 * Kept BOM entries of P (e1 for A, e2 for S, e3 for L, e5 for B) and of S (s1 for C3) whose
	 * ids and dates the tests check; P's expired X row is not kept.
	 */
	private DynamicObject e1, e2, e3, e5, s1;

	private static Date day(int year, int month, int dayOfMonth) {
		return Date.from(LocalDate.of(year, month, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Extra pairs go onto the manufacturing info, which is how A gets the supply org and warehouse
	 * that show up on its expanded row.
	 */
	private DynamicObject material(Object... mftPairs) {
		DynamicObject material = save("bd_material", "status", "C");
		mft.put(material, save(set(set(BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo"), "masterid",
				material, "createorg", org, "status", "C", "enable", "1"), mftPairs)));
		return material;
	}

	/**
	 * Returns an unsaved BOM so callers can add entries first and save once.
	 */
	private DynamicObject bom(DynamicObject product, Object... pairs) {
		return set(set(BusinessDataServiceHelper.newDynamicObject("pdm_mftbom"), "materialid", product, "material",
				mft.get(product), "createorg", org, "status", "C", "enable", "1"), pairs);
	}

	/**
	 * Defaults go first and pairs after, so a pair overrides them, as with X's early invalid date
	 * or L's null entrymaterialid.
	 */
	private DynamicObject entry(DynamicObject bom, DynamicObject material, String type, String num, String den,
			DynamicObject unit, int leadtime, Object... pairs) {
		return set(set(bom.getDynamicObjectCollection("entry").addNew(), "entrymaterialid", material, "entrymaterial",
				mft.get(material), "entryqtytype", type, "entryqtynumerator", dec(num), "entryqtydenominator", dec(den),
				"entryunit", unit, "entryleadtime", leadtime, "entrymaterialattr", "10030", "entryvaliddate",
				day(2024, 1, 1), "entryinvaliddate", day(2099, 12, 31)), pairs);
	}

	@BeforeEach
	void setUp() {
		// Both the store and the shared cache are cleared so no row or cached configured-BOM
		// answer leaks between tests.
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		mft.clear();
		org = save("bos_org", "name", "Plant", "fisinventory", true);
		warehouse = save("bd_warehouse", "name", "Main");
		unit2 = save("bd_measureunits", "precision", 2, "precisionaccount", "1");
		unitUp = save("bd_measureunits", "precision", 0, "precisionaccount", "3");
		unitDown = save("bd_measureunits", "precision", 1, "precisionaccount", "2");
		p = material();
		s = material();
		a = material("invinfosrc", "B", "supplyorgunitid", org, "warehouse", warehouse);
		l = material();
		x = material();
		b = material();
		c3 = material();
		// Only A gets a plan row with loss formula A; the other materials have none.
		save("mpdm_materialplan", "masterid", a, "createorg", org, "status", "C", "enable", "1", "wastagerateformula", "A");
		// Shared by bomS and the jump row e2; one test clears both to show the jump still expands.
		DynamicObject version = save("bd_bomversion", "effectdate", day(2024, 1, 1), "invaliddate", day(2099, 12, 31));

		bomS = bom(s, "version", version);
		s1 = entry(bomS, c3, "A", "2", "3", unitDown, 1, "entryscraprate", dec("0.25"));
		save(bomS);
		// A is an ordinary row of P: its own BOM belongs to A's own plan order, not to P's expansion
		bomA = bom(a);
		entry(bomA, x, "A", "1", "1", unit2, 0);
		save(bomA);

		bomP = bom(p);
		// 2 A per P, scrap rate 0.1 plus fixed scrap 1, lead time 2 work days.
		e1 = entry(bomP, a, "A", "2", "1", unit2, 2, "entryscraprate", dec("0.1"), "entryfixscrap", dec("1"));
		// Jump-level row: S itself is listed, followed by its BOM's rows with ratios multiplied by
		// 2/2.
		e2 = entry(bomP, s, "A", "2", "2", unit2, 0, "entryisjumplevel", true, "entryversion", version);
		// Ladder row whose ratio and fixed scrap come from the qtyentry step matching the batch; a
		// batch of 10 falls in the first step.
		e3 = entry(bomP, l, "C", "1", "1", unitUp, 0, "entrymaterialid", null);
		set(e3.getDynamicObjectCollection("qtyentry").addNew(), "qtyentrybatchstartqty", dec("0"),
				"qtyentrybatchendqty", dec("50"), "qtyentryqtynumerator", dec("1"), "qtyentryqtydenominator", dec("3"),
				"qtyentryfixscrap", dec("0.5"));
		set(e3.getDynamicObjectCollection("qtyentry").addNew(), "qtyentrybatchstartqty", dec("50.01"),
				"qtyentrybatchendqty", dec("1000"), "qtyentryqtynumerator", dec("1"), "qtyentryqtydenominator", dec("4"),
				"qtyentryfixscrap", dec("0"));
		// Invalid from before START, so expansion leaves it out.
		entry(bomP, x, "A", "1", "1", unit2, 0, "entryinvaliddate", day(2024, 2, 1));
		// Fixed quantity type B and the purchased attribute, so its quantity ignores the order qty
		// and its lead time counts calendar days.
		e5 = entry(bomP, b, "B", "3", "1", unit2, 2, "entrymaterialattr", PURCHASED);
		set(bomP.getDynamicObjectCollection("copentry").addNew(), "copentrytype", "A",
				"copentrymaterial", x, "copentryunit", unit2, "copentryqty", dec("0.5"), "copentryremark", "scrap iron",
				"copentryvaliddate", day(2024, 1, 1), "copentryinvaliddate", day(2099, 12, 31));
		set(bomP.getDynamicObjectCollection("copentry").addNew(), "copentrytype", "B", "copentrymaterial", x,
				"copentryqty", dec("1"), "copentryvaliddate", day(2023, 1, 1), "copentryinvaliddate", day(2024, 1, 1));
		save(bomP);

		DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar");
		set(calendar, "createorg", org, "isfault", "1", "enable", "1", "status", "C");
		// Covers START and the offsets after it; weekdays are type 1, weekends 2.
		for (LocalDate date = LocalDate.of(2024, 2, 19); date.isBefore(LocalDate.of(2024, 4, 30)); date = date.plusDays(1)) {
			set(calendar.getDynamicObjectCollection("dateentry").addNew(), "workdate",
					Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()), "datetype",
					date.getDayOfWeek().getValue() <= 5 ? "1" : "2");
		}
		save(calendar);
	}

	/**
	 * Saved order for 10 of the material, expanding and starting on the Friday START.
	 */
	private DynamicObject planOrder(DynamicObject material) {
		return save("mrp_planorder", "material", material, "proorpurorg", org, "orderqty", dec("10"), "unfoldbomdate",
				START, "startdate", START);
	}

	/**
	 * Maps rows to one value each in order, so assertions compare ordered lists.
	 */
	private static <T> List<Object> valuesOf(List<T> rows, Function<T, Object> value) {
		List<Object> values = new ArrayList<>();
		for (T row : rows) {
			values.add(value.apply(row));
		}
		return values;
	}

	private List<Object> ids(DynamicObject... objs) {
		List<Object> ids = new ArrayList<>();
		for (DynamicObject obj : objs) {
			ids.add(obj.getLong("id"));
		}
		return ids;
	}

	/**
	 * Seeds the product BOM's pk with START; the in-memory expansion adds each entry's pk with its
	 * required date to this same map.
	 */
	private Map<String, Date> requireDates() {
		Map<String, Date> dates = new HashMap<>();
		dates.put(bomP.getPkValue().toString(), START);
		return dates;
	}

	/**
	 * Loads P's BOM with the helper's select fields and expands it for qty 10 on START.
	 */
	private List<DynamicObject> inMemory(Map<String, Date> dates) {
		DynamicObject bomInfo = BusinessDataServiceHelper.loadSingle(bomP.getPkValue(), "pdm_mftbom",
				PlanOrderHelper.selectBOMPropertites());
		return PlanOrderHelper.getBomChildEntryInfo(bomInfo, dec("10"), START, org.getLong("id"), dates);
	}

	@Test
	void j10BomChildEntriesInMemory() {
		List<DynamicObject> rows = inMemory(requireDates());
		// the expired row X is dropped, the jump-level row S is followed by its own BOM's rows
		assertEquals(ids(a, s, c3, l, b), valuesOf(rows, row -> row.getDynamicObject("entrymaterial").getLong("masterid")));
	}

	@Test
	void inMemoryJumpRowWithoutVersionStillBringsItsChildren() {
		// Removes the version from S's BOM and from the jump row that points at it.
		save(set(bomS, "version", null));
		set(e2, "entryversion", null);
		save(bomP);
		assertEquals(ids(a, s, c3, l, b),
				valuesOf(inMemory(requireDates()), row -> row.getDynamicObject("entrymaterial").getLong("masterid")));
	}

	@Test
	void inMemoryRowsFixLadderForBatchAndMultiplyJumpRatios() {
		List<DynamicObject> rows = inMemory(requireDates());
		// Rows are A, S, C3, L, B, so index 3 is the ladder row: batch 10 sits in the 0 to 50
		// step, giving 1/3 and fixed scrap 0.5 rather than the second step's 1/4 and 0.
		DynamicObject ladder = rows.get(3);
		assertEquals(0, dec("1").compareTo(ladder.getBigDecimal("entryqtynumerator")));
		assertEquals(0, dec("3").compareTo(ladder.getBigDecimal("entryqtydenominator")));
		assertEquals(0, dec("0.5").compareTo(ladder.getBigDecimal("entryfixscrap")));
		// C3 under the jump row: 2/2 times 2/3 gives numerator 2 x 2 = 4 and denominator 2 x 3 =
		// 6, left unreduced.
		DynamicObject jumpChild = rows.get(2);
		assertEquals(0, dec("4").compareTo(jumpChild.getBigDecimal("entryqtynumerator")));
		assertEquals(0, dec("6").compareTo(jumpChild.getBigDecimal("entryqtydenominator")));
	}

	@Test
	void inMemoryLadderTwoJumpLevelsDownMatchesItsParentsBatch() {
		// 10 P need 40 S and 26.67 C3: the ladder under C3 takes its first step
		set(e2, "entryqtynumerator", dec("8"));
		save(bomP);
		set(s1, "entryisjumplevel", true);
		save(bomS);
		// C3 gets its own BOM holding a ladder row for L, with 1/3 up to 30 and 1/4 from 30.
		DynamicObject bomC3 = bom(c3);
		DynamicObject ladder = entry(bomC3, l, "C", "1", "1", unitUp, 0);
		set(ladder.getDynamicObjectCollection("qtyentry").addNew(), "qtyentrybatchstartqty", dec("0"),
				"qtyentrybatchendqty", dec("30"), "qtyentryqtynumerator", dec("1"), "qtyentryqtydenominator", dec("3"));
		set(ladder.getDynamicObjectCollection("qtyentry").addNew(), "qtyentrybatchstartqty", dec("30"),
				"qtyentrybatchendqty", dec("1000"), "qtyentryqtynumerator", dec("1"), "qtyentryqtydenominator", dec("4"));
		save(bomC3);
		// Index 3 is now the ladder row under C3 rather than P's own L row.
		DynamicObject row = inMemory(requireDates()).get(3);
		assertEquals(ladder.getPkValue(), row.getPkValue());
		// Ratios multiply down the chain: denominators 2 x 3 x 3 = 18; had the batch reached the
		// second step the last factor would be 4 and the denominator 24.
		assertEquals(0, dec("18").compareTo(row.getBigDecimal("entryqtydenominator")));
	}

	@Test
	void inMemoryRequiredDatesShiftByLeadTime() {
		Map<String, Date> dates = requireDates();
		// Called for its effect on dates; A's 2 work days from Friday skip the weekend and land on
		// Tuesday.
		inMemory(dates);
		// 2 work days after Friday; the jump child 1 work day after its parent; a purchased part counts calendar days
		assertEquals(day(2024, 3, 5), dates.get(e1.getPkValue().toString()));
		// S has lead time 0 and stays on Friday, so C3's 1 work day lands on Monday.
		assertEquals(day(2024, 3, 4), dates.get(s1.getPkValue().toString()));
		// B's 2 calendar days from Friday reach Sunday.
		assertEquals(day(2024, 3, 3), dates.get(e5.getPkValue().toString()));
		// L has lead time 0.
		assertEquals(START, dates.get(e3.getPkValue().toString()));
	}

	@Test
	void j11BomExpansionThroughService() {
		Map<String, Date> dates = new HashMap<>();
		// Returns the chosen BOM id with the expanded rows, and fills dates keyed by entry pk as
		// the in-memory path does.
		Tuple<Long, List<DynamicObject>> result = PlanOrderHelper.getBomAndChildEntryInfo(planOrder(p),
				org.getLong("id"), dates, START, new HashMap<>(), new HashMap<>());
		assertEquals(bomP.getPkValue(), result.getItem1());
		assertEquals(ids(e1, e2, s1, e3, e5), valuesOf(result.getItem2(), row -> row.getLong("entry.id")));
		// L's row lacks entrymaterialid: the service's material is filled in
		assertEquals(ids(a, s, c3, l, b), valuesOf(result.getItem2(), row -> row.getLong("entry.entrymaterialid")));
		assertEquals(day(2024, 3, 5), dates.get(e1.getPkValue().toString()));
	}

	@Test
	void serviceQuantitiesFollowQtyTypeLossFormulaAndUnitRounding() {
		Map<Long, BigDecimal> stand = new HashMap<>();
		Map<Long, BigDecimal> require = new HashMap<>();
		// Fills stand and require keyed by BOM entry id and returns one BomBaseData per row, each
		// naming its parent material and the BOM it came from.
		List<BomBaseData> rows = PlanOrderBomEntryUtil.getBomChildEntryInfos(bomP, planOrder(p), new HashSet<>(), stand,
				require);
		assertEquals(5, rows.size());
		assertEquals(p.getPkValue(), rows.get(0).getPMaterialid());
		// C3's row names S as parent and S's BOM, since it came through the jump row.
		assertEquals(s.getPkValue(), rows.get(2).getPMaterialid());
		assertEquals(bomS.getPkValue(), rows.get(2).getBomId());
		// formula A divides by 1 - rate, then adds the fixed scrap
		assertEquals(dec("20.00"), stand.get(e1.getLong("id")));
		// 20.00 / 0.9 = 22.22, plus 1 fixed scrap gives 23.22.
		assertEquals(dec("23.22"), require.get(e1.getLong("id")));
		// level 2 from the parent's requirement 10.00 x 2/3, unit rounds down to 1 place; formula B multiplies by 1 + rate
		assertEquals(dec("6.6"), stand.get(s1.getLong("id")));
		// 10.00 x 2/3 = 6.666 truncates to 6.6; 6.6 x 1.25 = 8.25 truncates to 8.2.
		assertEquals(dec("8.2"), require.get(s1.getLong("id")));
		// ladder 1/3 for a batch of 10, unit rounds up to whole units, plus the ladder's fixed scrap
		assertEquals(dec("4"), stand.get(e3.getLong("id")));
		// 10 x 1/3 = 3.33 rounds up to 4; 4 plus the 0.5 fixed scrap rounds up to 5.
		assertEquals(dec("5"), require.get(e3.getLong("id")));
		// type B is fixed whatever the order qty
		assertEquals(dec("3.00"), stand.get(e5.getLong("id")));
	}

	@Test
	void failedServiceAnswerGivesNoRows() {
		Map<Long, String> orderBoms = new HashMap<>();
		Map<String, String> results = new HashMap<>();
		JSONObject request = new JSONObject();
		request.put("org", org.getLong("id"));
		request.put("materialid", b.getLong("id"));
		// B has no BOM, so the multi-type query answers nothing and neither map gains an entry.
		PlanOrderBomEntryUtil.getQueryDataResForMulType("[" + request + "]", 1L, orderBoms, results);
		assertTrue(orderBoms.isEmpty() && results.isEmpty());

		Map<Long, BigDecimal> stand = new HashMap<>();
		Tuple<Long, List<DynamicObject>> result = PlanOrderHelper.getBomAndChildEntryInfo(planOrder(b),
				org.getLong("id"), new HashMap<>(), START, stand, new HashMap<>());
		// 0 marks that no BOM was found, and the standard map stays empty.
		assertEquals(0L, result.getItem1());
		assertTrue(result.getItem2().isEmpty() && stand.isEmpty());
	}

	/**
	 * Finds the expanded row by material id; null when the order has no such row.
	 */
	private static DynamicObject rowOf(DynamicObject planOrder, DynamicObject material) {
		for (DynamicObject row : planOrder.getDynamicObjectCollection("entryentity")) {
			if (row.getLong("entrymaterial_id") == material.getLong("id")) {
				return row;
			}
		}
		return null;
	}

	@Test
	void j12MatchAndExpandBom() {
		// Matches P's BOM and writes the bom, rows, co-products and dates onto the order it
		// returns.
		DynamicObject order = PlanOrderBomHelper.getBOMAndBOMExpansion(planOrder(p));
		assertEquals(bomP.getPkValue(), order.getDynamicObject("bom").getPkValue());
		assertEquals(5, order.getDynamicObjectCollection("entryentity").size());
		DynamicObject rowA = rowOf(order, a);
		assertEquals("A", rowA.getString("entryqtytype"));
		assertEquals(dec("20.00"), rowA.getBigDecimal("entrystandqty"));
		assertEquals(dec("23.22"), rowA.getBigDecimal("entryrequireqty"));
		// Loss is required minus standard: 23.22 - 20.00.
		assertEquals(dec("3.22"), rowA.getBigDecimal("entrylossqty"));
		assertEquals(day(2024, 3, 5), rowA.getDate("entryrequiredate"));
		// Supply org and warehouse come from A's manufacturing info set in setUp.
		assertEquals(org.getPkValue(), rowA.get("entrysupplyorg_id"));
		assertEquals(warehouse.getPkValue(), rowA.get("entrywarehouse_id"));
		// Each row keeps the id of the BOM entry it came from.
		assertEquals(e1.getPkValue(), rowA.get("entrybomentryid"));
		DynamicObject rowC3 = rowOf(order, c3);
		// the quantities the expansion worked out, with each unit's rounding; C3 from its parent's requirement
		assertEquals(dec("6.6"), rowC3.getBigDecimal("entrystandqty"));
		assertEquals(dec("8.2"), rowC3.getBigDecimal("entryrequireqty"));
		assertEquals(day(2024, 3, 4), rowC3.getDate("entryrequiredate"));
		assertEquals(dec("4"), rowOf(order, l).getBigDecimal("entrystandqty"));
		assertEquals(dec("3.00"), rowOf(order, b).getBigDecimal("entrystandqty"));
		// B's date counts calendar days.
		assertEquals(day(2024, 3, 3), rowOf(order, b).getDate("entryrequiredate"));
		// the expired co-product row is left out
		assertEquals(1, order.getDynamicObjectCollection("copentry").size());
		DynamicObject copentry = order.getDynamicObjectCollection("copentry").get(0);
		assertEquals(x.getPkValue(), copentry.getDynamicObject("copentrymaterial").getPkValue());
		// Co-product qty 0.5 per P times 10 gives 5.
		assertEquals(0, dec("5").compareTo(copentry.getBigDecimal("copentryallqty")));
		assertEquals("scrap iron", copentry.get("copentryremark"));
	}

	@Test
	void planOrderWithAuxPropertyMatchesBomAndOneWithoutBomIsUnchanged() {
		DynamicObject order = planOrder(p);
		// An aux property with no BOM of its own still falls back to P's plain BOM.
		order.set("auxproperty", save("bd_auxpropertyvalue", "value", "{\"color\":\"red\"}"));
		PlanOrderBomHelper.getBOMAndBOMExpansion(order);
		assertEquals(bomP.getPkValue(), order.getDynamicObject("bom").getPkValue());
		assertEquals(5, order.getDynamicObjectCollection("entryentity").size());
		// a BOM kept for that aux property comes before the plain one
		DynamicObject bomRed = bom(p, "auxproperty", order.get("auxproperty"));
		entry(bomRed, a, "A", "1", "1", unit2, 0);
		save(bomRed);
		order = planOrder(p);
		order.set("auxproperty", bomRed.get("auxproperty"));
		// With bomRed saved, the same aux property now picks it over bomP.
		assertEquals(bomRed.getPkValue(), PlanOrderBomHelper.getBOMAndBOMExpansion(order).getDynamicObject("bom").getPkValue());

		// B has no BOM: bom stays null and both entry collections stay empty.
		DynamicObject noBom = PlanOrderBomHelper.getBOMAndBOMExpansion(planOrder(b));
		assertNull(noBom.get("bom"));
		assertTrue(noBom.getDynamicObjectCollection("entryentity").isEmpty());
		assertTrue(noBom.getDynamicObjectCollection("copentry").isEmpty());
	}

	/**
	 * Marks the material configurable with configproperties 2 and puts the code on a new plan
	 * order; the next test shows both are needed.
	 */
	private DynamicObject configuredOrder(DynamicObject material, DynamicObject code) {
		DynamicObject order = planOrder(set(material, "configproperties", "2"));
		order.set("configuredcode", code);
		return order;
	}

	@Test
	void j13PlanOrderBomAccessorsAndRequestKeys() {
		DynamicObject code = save("bd_configuredcode", "number", "CFG-1");
		DynamicObject order = configuredOrder(p, code);
		assertTrue(PlanOrderBomEntryUtil.isConfigBomInterface(order));
		// Key is code id, qty, expand day and the flag, joined by dashes.
		assertEquals(code.getPkValue() + "-10-2024-03-01-false",
				PlanOrderBomEntryUtil.getConfigBomFilterStrByOrder(order, false));
		assertEquals("7-10-2024-03-01-E-0", PlanOrderBomEntryUtil.getBomFilterStrType(7L, dec("10"), START, "E"));
		// Without a type the key uses D.
		assertEquals("7-10-2024-03-01-D-0", PlanOrderBomEntryUtil.getBomFilterStr(7L, dec("10"), START));
		JSONObject filter = PlanOrderBomEntryUtil.getBomFilterJsonType(7L, dec("10"), START, "E");
		assertEquals("E", filter.getString("type"));
		assertEquals(START, filter.getDate("time"));
		// configCodeList is keyed by the code id, and no bomVer key appears for these arguments.
		JSONObject param = PlanOrderBomEntryUtil.getJsonObjectParam(START, false, 9L, dec("10"), 3L, 4L);
		assertTrue(param.getJSONObject("configCodeList").containsKey("9"));
		assertFalse(param.toString().contains("bomVer"));
	}

	@Test
	void orderWithoutConfigurableMaterialOrCodeIsNoConfigOrder() {
		DynamicObject order = planOrder(p);
		assertFalse(PlanOrderBomEntryUtil.isConfigBomInterface(order));
		// A non-config order yields an empty key.
		assertEquals("", PlanOrderBomEntryUtil.getConfigBomFilterStrByOrderEntry(order, false));
		order.set("configuredcode", save("bd_configuredcode", "number", "CFG-1"));
		// A code alone does not make a config order without the configurable material.
		assertFalse(PlanOrderBomEntryUtil.isConfigBomInterface(order));
		order.set("unfoldbomdate", null);
		// With no unfold date an expand time is still returned, and it is not before START.
		assertFalse(PlanOrderBomEntryUtil.getOrderBomExpandTime(order).before(START));
	}

	@Test
	void j14ConfiguredBomExpansion() {
		DynamicObject code = save("bd_configuredcode", "number", "CFG-1");
		DynamicObject configured = bom(p, "configuredcode", code);
		DynamicObject cfgEntry = entry(configured, a, "A", "1", "1", unit2, 0);
		save(configured);
		DynamicObject order = configuredOrder(p, code);
		Map<String, String> results = new HashMap<>();
		// Expands the configured BOM and stores the answer in results under the order's key.
		PlanOrderBomEntryUtil.initBomExpandResult(order, results);
		assertTrue(PlanOrderBomEntryUtil.isSuperBomExpand(order, results));
		String key = PlanOrderBomEntryUtil.getConfigBomFilterStrByOrderEntry(order, false);
		JSONArray tree = JSONObject.parseObject(results.get(key)).getJSONArray("treeentryentity");
		// The tree holds two rows; index 1 carries the configured entry for A.
		assertEquals(2, tree.size());
		BomBaseData row = PlanOrderBomEntryUtil.getBomBaseDataNew(tree.getJSONObject(1), org.getLong("id"));
		assertEquals(cfgEntry.getPkValue(), row.getBomEntryId());
		assertEquals(configured.getPkValue(), row.getBomId());
		assertEquals(a.getPkValue(), row.getMaterilID());
		assertEquals(p.getPkValue(), row.getPMaterialid());

		// the answer is cached for the next caller
		DataStore.clear();
		// The data store is empty now, so these two rows can only come from the shared cache
		// filled above.
		JSONObject cached = PlanOrderBomEntryUtil.getExpandConfigBom(START, false, code.getLong("id"), dec("10"), null,
				p.getLong("id"), org.getLong("id"));
		assertEquals(2, cached.getJSONArray("treeentryentity").size());
	}

	@Test
	void configuredBomFailureGivesNull() {
		DynamicObject code = save("bd_configuredcode", "number", "CFG-1");
		// B has no configured BOM, so the expansion answers null.
		assertNull(PlanOrderBomEntryUtil.getExpandConfigBom(START, false, code.getLong("id"), dec("10"), null,
				b.getLong("id"), org.getLong("id")));
		String key = PlanOrderBomEntryUtil.getConfigBomFilterStr(START, code.getLong("id"), dec("10"), false);
		// A failed answer leaves nothing in the cache under its key.
		assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mpscmm-msplan-business").get(key));
	}

	@Test
	void forwardSearchExpandsAllLevelsAndTypeDHidesJumpRows() {
		JSONArray filters = new JSONArray();
		// One request per type for the same BOM; the answer is keyed by each filter's type key.
		filters.add(PlanOrderBomEntryUtil.getBomFilterJsonType(bomP.getLong("id"), dec("10"), START, "E"));
		filters.add(PlanOrderBomEntryUtil.getBomFilterJsonType(bomP.getLong("id"), dec("10"), START, "D"));
		JSONObject answer = JSONObject.parseObject(PlanOrderBomEntryUtil.getQueryDataRes(filters.toString()));
		JSONArray rows = answer.getJSONArray(PlanOrderBomEntryUtil.getBomFilterStrType(bomP.getLong("id"), dec("10"),
				START, "E"));
		// every level: A's own BOM row follows A
		assertEquals(ids(e1, bomA.getDynamicObjectCollection("entry").get(0), e2, s1, e3, e5),
				valuesOf(rows.toJavaList(JSONObject.class), row -> row.getLong("entry_Id")));
		// type D leaves the jump row S out; its child C3 hangs under the product itself
		rows = answer.getJSONArray(PlanOrderBomEntryUtil.getBomFilterStrType(bomP.getLong("id"), dec("10"), START,
				"D"));
		assertEquals(5, rows.size());
		// With S left out, C3 moves up to index 2 and its randomId has no dash.
		assertEquals(s1.getPkValue(), rows.getJSONObject(2).getLong("entry_Id"));
		assertFalse(rows.getJSONObject(2).getString("randomId").contains("-"));
		// An empty filter list gets an empty answer string.
		assertEquals("", PlanOrderBomEntryUtil.getQueryDataRes("[]"));
	}
}

/*
 * Tests dropping plan orders into production work orders through the three PlanOrderHelper steps:
 * dropPlanOrder checks each order, raises its dropped qty and writes a success log; push converts
 * the accepted orders with a registered rule; saveTargetOrder stores the bills and fills the drop
 * logs. Before each test host() clears data and cache, registers both entity types and the rule,
 * and saves one material and org. The qtys and dropLogs fields are passed to every step, so a test
 * runs the steps in order on the same instance. Failed orders end with status E, the error in
 * schedule and their dropped qty given back.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PLanOrderCache;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

class DropPlanOrderTest {

	private static final String PLAN = "mrp_planorder";
	private static final String TARGET = "pom_mftorder";
	/**
	 * Entity holding the drop logs, read back with DataStore.rows.
	 */
	private static final String LOG = "mrp_dropplanorderlog";
	/**
	 * Registered in host(); tests pass a blank id instead to get the no-rule failure.
	 */
	private static final String RULE = "planorder-to-mftorder";

	private ConvertRuleElement rule;
	private DynamicObject material;
	private DynamicObject org;
	/**
	 * Requested qty per plan order id; the drop fills in the full remaining qty for orders left
	 * out.
	 */
	private final Map<Long, BigDecimal> qtys = new HashMap<>();
	/**
	 * Drop log values per plan order id, written by the drop and extended by the save.
	 */
	private final Map<Long, Map<String, Object>> dropLogs = new HashMap<>();

	/**
	 * Names and captions a property; the caption appears in save errors, as in the required-field
	 * message checked below.
	 */
	private static <T extends DynamicProperty> T field(EntityType type, T prop, String name, String caption) {
		prop.setName(name);
		prop.setDisplayName(new LocaleString(caption));
		type.addProperty(prop);
		return prop;
	}

	/** 宿主：计划订单与生产工单的元数据、计划订单到生产工单的转换规则、物料 */
	@BeforeEach
	void host() {
		// Store and cache are cleared so neither rows nor the drop cache's marks carry over
		// between tests; user 77 then shows up as each log's operator.
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		RequestContext.get().setCurrUserId(77L);

		MainEntityType plan = new MainEntityType(PLAN);
		field(plan, new TextProp(), "billno", "单据编号");
		field(plan, new ComboProp(), "billstatus", "单据状态");
		field(plan, new ComboProp(), "dropstatus", "投放状态");
		field(plan, new QtyProp(), "orderqty", "订单数量");
		field(plan, new QtyProp(), "dropqty", "已投放数量");
		field(plan, new QtyProp(), "qty", "本次投放数量");
		field(plan, new MaterielProp(), "material", "物料").setBaseEntityId("bd_material");
		field(plan, new OrgProp(), "proorpurorg", "生产组织").setBaseEntityId("bos_org");
		field(plan, new DateProp(), "startdate", "计划开工时间");
		field(plan, new TextProp(), "schedule", "投放进度");
		DataStore.registerType(plan);

		// startdate and the entry material are required, so a bill built from an order with no
		// start date fails at save.
		MainEntityType target = new MainEntityType(TARGET);
		field(target, new TextProp(), "billno", "单据编号");
		field(target, new DateProp(), "startdate", "计划开工时间").setMustInput(true);
		EntryType entry = new EntryType("treeentryentity");
		target.addProperty(new EntryProp("treeentryentity", entry));
		field(entry, new MaterielProp(), "material", "物料").setMustInput(true);
		field(entry, new QtyProp(), "qty", "数量");
		field(entry, new BigIntProp(), "sourcebillid", "源单内码");
		DataStore.registerType(target);

		rule = new ConvertRuleElement();
		rule.setId(RULE);
		rule.setTargetEntityNumber(TARGET);
		// Pairs are {target field, source formula}; sourcebillid takes the order id, which
		// getSourceLoadField later reports as treeentryentity.sourcebillid.
		for (String[] map : new String[][] { { "billno", "billno" }, { "startdate", "startdate" },
				{ "material", "material" }, { "qty", "qty" }, { "sourcebillid", "id" } }) {
			rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem(map[0], new CRFormula(map[1])));
		}
		ConvertServiceHelper.registerRule(rule);

		material = BusinessDataServiceHelper.newDynamicObject("bd_material");
		material.set("number", "MAT-1");
		org = BusinessDataServiceHelper.newDynamicObject("bos_org");
		org.set("number", "ORG-1");
		SaveServiceHelper.save(new DynamicObject[] { material, org });
	}

	/**
	 * Saves an order starting now and returns its id; statuses and quantities come in as strings.
	 */
	private Long planOrder(String billno, String billstatus, String dropstatus, String orderqty, String dropqty) {
		DynamicObject order = BusinessDataServiceHelper.newDynamicObject(PLAN);
		order.set("billno", billno);
		order.set("billstatus", billstatus);
		order.set("dropstatus", dropstatus);
		order.set("orderqty", dec(orderqty));
		order.set("dropqty", dec(dropqty));
		order.set("material", material);
		order.set("proorpurorg", org);
		order.set("startdate", new Date());
		SaveServiceHelper.save(new DynamicObject[] { order });
		return (Long) order.getPkValue();
	}

	/**
	 * Passes a mutable list of the ids together with the shared qtys and dropLogs.
	 */
	private PushOrderResult drop(Long... ids) {
		return PlanOrderHelper.dropPlanOrder(new ArrayList<>(Arrays.asList(ids)), PLAN,
				PlanOrderHelper.getPlanOrderSelectFields(), qtys, dropLogs, TARGET);
	}

	/**
	 * Reads the stored row directly so assertions see what the helpers wrote.
	 */
	private static DynamicObject stored(Long id) {
		return DataStore.find(PLAN, id);
	}

	private static MainEntityType planType() {
		return MetadataServiceHelper.getDataEntityType(PLAN);
	}

	private static DynamicObject[] load(Long... ids) {
		return BusinessDataServiceHelper.load(ids, planType());
	}

	private PushOrderResult push(List<Long> ids, DynamicObject[] orders, String ruleId) {
		return PlanOrderHelper.push(PLAN, TARGET, ids, orders, qtys, dropLogs, ruleId, planType());
	}

	/**
	 * Keys each bill by its pk and uses the rule's source path to tie bills back to plan orders.
	 */
	private PushOrderResult save(DynamicObject[] orders, List<DynamicObject> targets) {
		Map<Object, DynamicObject> targetMap = new HashMap<>();
		for (DynamicObject target : targets) {
			targetMap.put(target.getPkValue(), target);
		}
		return PlanOrderHelper.saveTargetOrder(orders, TARGET, targets.toArray(new DynamicObject[0]), targetMap, qtys,
				dropLogs, new Date(), PlanOrderHelper.getSourceLoadField(rule), planType(), "save");
	}

	/**
	 * Drop logs filtered by status: B for success, E for failure.
	 */
	private static List<DynamicObject> logs(String dropstatus) {
		List<DynamicObject> logs = new ArrayList<>();
		for (DynamicObject log : DataStore.rows(LOG)) {
			if (dropstatus.equals(log.getString("dropstatus"))) {
				logs.add(log);
			}
		}
		return logs;
	}

	/**
	 * Compares by value so scales like 4 and 4.00 count as equal, and prints both on failure.
	 */
	private static void assertQty(String expected, BigDecimal actual) {
		assertEquals(0, dec(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void j6DropPlanOrders() {
		Long part = planOrder("PO-1", "C", "A", "10", "0");
		Long whole = planOrder("PO-2", "C", "A", "5", "0");
		// Only PO-1 gets a requested qty, 4 of 10; PO-2 is dropped whole.
		qtys.put(part, dec("4"));

		PushOrderResult result = drop(part, whole);

		assertTrue(result.getErrorMap().isEmpty());
		assertEquals(Arrays.asList(part, whole), result.getPlanOrderIds());
		// 4 of 10 leaves PO-1 partly dropped (C); PO-2's 5 of 5 gives D and the 5 is written back
		// into qtys.
		assertEquals("C", stored(part).getString("dropstatus"));
		assertQty("4", stored(part).getBigDecimal("dropqty"));
		assertEquals("D", stored(whole).getString("dropstatus"));
		assertQty("5", stored(whole).getBigDecimal("dropqty"));
		assertQty("5", qtys.get(whole));
		// One success log per order, echoing its bill number, dropped qty, target entity and the
		// current user.
		List<DynamicObject> logs = logs("B");
		assertEquals(2, logs.size());
		for (DynamicObject log : logs) {
			DynamicObject order = stored(log.getLong("planorderid"));
			assertEquals(order.getString("billno"), log.getString("billno"));
			assertQty(order.getString("dropqty"), log.getBigDecimal("dropqty"));
			assertEquals(TARGET, log.getString("targetorder"));
			assertEquals(77L, log.getLong("operator"));
		}
		// The plan order cache now reports a true drop status for the order, the mark a later drop
		// is refused on.
		assertTrue(PLanOrderCache.getPlanOrderDropStatus(part.toString()));
	}

	@Test
	void j7PushPlanOrders() {
		Long first = planOrder("PO-1", "C", "A", "10", "0");
		Long second = planOrder("PO-2", "C", "A", "5", "0");
		qtys.put(first, dec("4"));
		drop(first, second);

		PushOrderResult result = push(Arrays.asList(first, second), load(first, second), RULE);

		List<DynamicObject> targets = result.getTargetOrders();
		assertEquals(2, targets.size());
		assertTrue(result.getErrorMap().isEmpty());
		for (DynamicObject target : targets) {
			// Converted bills already carry ids before they are saved.
			assertTrue(target.getLong("id") > 0);
			DynamicObject row = target.getDynamicObjectCollection("treeentryentity").get(0);
			// The entry's sourcebillid leads back to the plan order it came from.
			DynamicObject order = stored(row.getLong("sourcebillid"));
			assertEquals(order.getString("billno"), target.getString("billno"));
			assertEquals(material.getPkValue(), row.getDynamicObject("material").getPkValue());
			assertQty(order.getString("dropqty"), row.getBigDecimal("qty"));
		}
		assertEquals("treeentryentity.sourcebillid", PlanOrderHelper.getSourceLoadField(rule));
	}

	/** 目标单的源单字段在子分录中：下推写入分录行下的子分录行，路径为 分录.子分录.字段 */
	@Test
	void pushAndSaveTraceSourceThroughSubEntry() {
		// Target whose source id field sits in a sub-entry under treeentryentity.
		MainEntityType target = new MainEntityType("pom_mftorder_sub");
		field(target, new TextProp(), "billno", "单据编号");
		EntryType entry = new EntryType("treeentryentity");
		target.addProperty(new EntryProp("treeentryentity", entry));
		SubEntryType sub = new SubEntryType("subentryentity");
		entry.addProperty(new EntryProp("subentryentity", sub));
		field(sub, new BigIntProp(), "srcbillid", "源单内码");
		DataStore.registerType(target);
		ConvertRuleElement subRule = new ConvertRuleElement();
		subRule.setId("mrp_planorder-sub");
		subRule.setTargetEntityNumber(target.getName());
		subRule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("billno", new CRFormula("billno")));
		subRule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem("srcbillid", new CRFormula("id")));
		ConvertServiceHelper.registerRule(subRule);
		Long id = planOrder("PO-1", "C", "A", "10", "0");
		drop(id);
		DynamicObject[] orders = load(id);
		DynamicObject bill = PlanOrderHelper.push(PLAN, target.getName(), Arrays.asList(id), orders, qtys, dropLogs,
				subRule.getId(), planType()).getTargetOrders().get(0);
		String sourceLoadField = PlanOrderHelper.getSourceLoadField(subRule);
		Map<Object, DynamicObject> bills = new HashMap<>();
		bills.put(bill.getPkValue(), bill);

		PushOrderResult result = PlanOrderHelper.saveTargetOrder(orders, target.getName(),
				new DynamicObject[] { bill }, bills, qtys, dropLogs, new Date(), sourceLoadField, planType(), "save");

		// The path names entry, sub-entry and field in turn, and getSourceBillId follows it to the
		// order id.
		assertEquals("treeentryentity.subentryentity.srcbillid", sourceLoadField);
		assertEquals(Arrays.asList(id), PlanOrderHelper.getSourceBillId(bill, target.getName(), sourceLoadField));
		assertEquals("PO-1", result.getDropLogMap().get(id).get("targetbillno"));
		// The target type's top-level properties stay the two registered ones.
		assertEquals(Arrays.asList("billno", "treeentryentity"), new ArrayList<>(target.getProperties().keySet()));
	}

	@Test
	void j8SaveTargetOrders() {
		Long first = planOrder("PO-1", "C", "A", "10", "0");
		Long second = planOrder("PO-2", "C", "A", "5", "0");
		// No qtys entries, so both orders drop in full.
		drop(first, second);
		DynamicObject[] orders = load(first, second);
		List<DynamicObject> targets = push(Arrays.asList(first, second), orders, RULE).getTargetOrders();

		PushOrderResult result = save(orders, targets);

		assertEquals(2, result.getSuccessPkIds().size());
		for (DynamicObject target : targets) {
			assertNotNull(DataStore.find(TARGET, target.getPkValue()));
			List<Long> sources = PlanOrderHelper.getSourceBillId(target, TARGET, PlanOrderHelper.getSourceLoadField(rule));
			assertEquals(1, sources.size());
			// Each bill's log is found through its source id and records the bill's id and number.
			Map<String, Object> log = result.getDropLogMap().get(sources.get(0));
			assertEquals(target.getPkValue(), log.get("targetorderid"));
			assertEquals(stored(sources.get(0)).getString("billno"), log.get("targetbillno"));
		}
		// With no failure the error map stays unset rather than empty.
		assertNull(result.getErrorMap());
	}

	/** 未审核、已投放、超出剩余数量的订单不投放，记为投放失败日志 */
	@Test
	void dropRejectsOrdersFailingTheChecks() {
		// Three failures: billstatus A is not audited, D with 10 of 10 dropped is already dropped,
		// and 8 + 3 > 10 overruns.
		Long unaudited = planOrder("PO-A", "A", "A", "10", "0");
		Long dropped = planOrder("PO-D", "C", "D", "10", "10");
		Long over = planOrder("PO-O", "C", "C", "10", "8");
		qtys.put(over, dec("3"));

		PushOrderResult result = drop(unaudited, dropped, over);

		Map<Long, String> errors = result.getErrorMap();
		// No order passes, and none of their dropped quantities change.
		assertTrue(result.getPlanOrderIds().isEmpty());
		assertTrue(errors.get(unaudited).contains("单据状态不为已审核"));
		assertTrue(errors.get(dropped).contains("已投放，不允许再次投放"));
		assertTrue(errors.get(over).contains("本次投放数量 + 已投放数量 > 订单数量"));
		assertQty("8", stored(over).getBigDecimal("dropqty"));
		assertTrue(logs("B").isEmpty());

		Map<Long, DynamicObject> orderMap = new HashMap<>();
		for (DynamicObject order : load(unaudited, dropped, over)) {
			orderMap.put(order.getLong("id"), order);
		}
		// Writes failure logs for just the two ids passed, with the error message as schedule.
		PlanOrderHelper.recordDropFailLog(Arrays.asList(unaudited, over), errors, orderMap, PLAN, qtys);

		List<DynamicObject> logs = logs("E");
		assertEquals(2, logs.size());
		for (DynamicObject log : logs) {
			Long id = log.getLong("planorderid");
			assertEquals(errors.get(id), log.getString("schedule"));
			assertEquals("B", log.getString("failtype"));
			// The overrun order logs its requested 3; the unaudited one has no qtys entry and logs
			// its remaining 10 - 0 = 10.
			assertQty(id.equals(over) ? "3" : "10", log.getBigDecimal("dropqty"));
		}
	}

	/** 另一投放占着的订单：SQL 不更新的行（投放状态不可投放）与投放缓存中标记的订单 */
	@Test
	void dropRefusesOrdersAnotherDropHolds() {
		// This row's drop status B gets it refused with the busy message, leaving its qty and logs
		// untouched.
		Long held = planOrder("PO-H", "C", "B", "10", "0");
		Long free = planOrder("PO-F", "C", "A", "10", "0");
		qtys.put(free, dec("4"));

		PushOrderResult result = drop(held, free);

		assertEquals(Collections.singletonList(free), result.getPlanOrderIds());
		assertTrue(result.getErrorMap().get(held).contains("PO-H】有其他用户正在投放"));
		assertQty("0", stored(held).getBigDecimal("dropqty"));
		assertQty("4", stored(free).getBigDecimal("dropqty"));
		assertFalse(dropLogs.containsKey(held));
		assertEquals(1, logs("B").size());

		qtys.put(free, dec("2"));
		// The first drop left PO-F marked in the cache, so a second drop of 2 is refused and
		// dropqty stays 4.
		PushOrderResult again = drop(free);

		assertTrue(again.getErrorMap().get(free).contains("PO-F】有其他用户正在投放"));
		assertQty("4", stored(free).getBigDecimal("dropqty"));
	}

	/** 没有转换规则：每张订单投放失败，进度写明单据编号，投放数量退回 */
	@Test
	void pushWithBlankRuleFailsEveryOrder() {
		Long first = planOrder("PO-1", "C", "A", "10", "0");
		Long second = planOrder("PO-2", "C", "A", "5", "0");
		qtys.put(first, dec("4"));
		drop(first, second);

		// A blank rule id matches no rule.
		PushOrderResult result = push(Arrays.asList(first, second), load(first, second), " ");

		assertTrue(result.getTargetOrders().isEmpty());
		for (Long id : Arrays.asList(first, second)) {
			DynamicObject order = stored(id);
			String billno = order.getString("billno");
			assertTrue(result.getErrorMap().get(id).contains("计划建议编码【" + billno + "】不存在匹配的转换规则"));
			assertEquals("E", order.getString("dropstatus"));
			assertEquals(result.getErrorMap().get(id), order.getString("schedule"));
			// The 4 and 5 reserved by the drop are given back.
			assertQty("0", order.getBigDecimal("dropqty"));
		}
		assertEquals(2, logs("E").size());
	}

	/** 加载不到的源单得到错误，其余照常转换 */
	@Test
	void pushReportsSourceThatCannotBeConverted() {
		Long first = planOrder("PO-1", "C", "A", "10", "0");
		drop(first);
		// 999 is no saved order here, so push reports it and still converts the other.
		Long missing = 999L;

		PushOrderResult result = push(Arrays.asList(first, missing), load(first), RULE);

		assertEquals(1, result.getTargetOrders().size());
		assertTrue(result.getErrorMap().get(missing).contains("源单不存在"));
		assertFalse(result.getErrorMap().containsKey(first));
		assertEquals("D", stored(first).getString("dropstatus"));
	}

	/** 保存失败的目标单：错误与投放数量回到其计划订单，另一张照常保存 */
	@Test
	void saveFailureGoesBackOntoItsPlanOrder() {
		Long first = planOrder("PO-1", "C", "A", "10", "0");
		Long second = planOrder("PO-2", "C", "A", "5", "0");
		// PO-2 loses its start date, so its bill fails the required startdate at save.
		DynamicObject noStart = stored(second);
		noStart.set("startdate", null);
		SaveServiceHelper.save(new DynamicObject[] { noStart });
		drop(first, second);
		DynamicObject[] orders = load(first, second);
		List<DynamicObject> targets = push(Arrays.asList(first, second), orders, RULE).getTargetOrders();

		PushOrderResult result = save(orders, targets);

		assertEquals(1, result.getSuccessPkIds().size());
		assertTrue(result.getDropLogMap().containsKey(first));
		String error = result.getErrorMap().get(second);
		// The message carries the order's bill number and the field's caption from host().
		assertTrue(error.contains("计划建议编码:PO-2“计划开工时间”是必录项"));
		DynamicObject order = stored(second);
		assertEquals("E", order.getString("dropstatus"));
		assertEquals(error, order.getString("schedule"));
		assertQty("0", order.getBigDecimal("dropqty"));
		assertEquals("D", stored(first).getString("dropstatus"));
		List<DynamicObject> logs = logs("E");
		assertEquals(1, logs.size());
		assertEquals(second.longValue(), logs.get(0).getLong("planorderid"));
	}

	/** 回退未成功的订单：仍有已投放数量为部分投放，否则未投放 */
	@Test
	void rollbackGivesBackTheDroppedQty() {
		// PO-1 already has 3 dropped; dropping 4 more raises it to 7.
		Long earlier = planOrder("PO-1", "C", "C", "10", "3");
		Long fresh = planOrder("PO-2", "C", "A", "5", "0");
		Long saved = planOrder("PO-3", "C", "A", "5", "0");
		qtys.put(earlier, dec("4"));
		drop(earlier, fresh, saved);
		Map<Long, String> errors = new HashMap<>();

		// PO-3 is in the success set and left alone; the others get back this drop's qty and the
		// message.
		PlanOrderHelper.rollbackPlanOrder("保存失败", load(earlier, fresh, saved), Collections.<Object>singleton(saved), errors,
				qtys);

		assertEquals("C", stored(earlier).getString("dropstatus"));
		// 7 - 4 = 3 still dropped, so it returns to partial C rather than A.
		assertQty("3", stored(earlier).getBigDecimal("dropqty"));
		assertEquals("A", stored(fresh).getString("dropstatus"));
		// 5 - 5 = 0 dropped, so it goes back to A.
		assertQty("0", stored(fresh).getBigDecimal("dropqty"));
		assertEquals("D", stored(saved).getString("dropstatus"));
		assertEquals("保存失败", errors.get(fresh));
		assertFalse(errors.containsKey(saved));
	}
}

/*
 * Runs a plan order through BOM expansion, work-day counting, dropping, pushing and saving, using
 * data the example puts into the host itself. main first sets the request context and saves an
 * org, a Monday-to-Friday calendar, four materials with manufacturing info and two BOMs. It then
 * registers the plan order and work order types and the conversion rule between them. One audited
 * plan order for 10 bikes flows through PlanOrderHelper: the drop reserves 4 of the 10, push
 * converts the ids that drop accepted, and saveTargetOrder stores the bills and fills the drop
 * logs that are printed. The steps share the qtys and dropLogs maps, so their order cannot change.
 */
package kd.mpscmm.msplan.mrp.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderBomHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 示例：宿主放入组织、工作日历、物料、两层BOM、已审核的计划订单和转换规则，
 * 然后展开BOM、计算工作日、投放计划订单并下推保存生产工单。
 */
public class MrpExample {

	/**
	 * Prints days with their weekday name so the skipped weekends are easy to see in the output.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd EEE");
	/**
	 * Material id to number, filled by material() so the expansion printout shows numbers instead
	 * of ids.
	 */
	private static final Map<Long, String> NUMBERS = new HashMap<>();
	/** 宿主的日志设置：只显示警告以上 */
	private static final Logger LOGGER = Logger.getLogger("kd");

	public static void main(String[] args) {
		LOGGER.setLevel(Level.WARNING);
		// 宿主：组织、当前用户
		DynamicObject org = save("bos_org", "number", "PLANT-1", "name", "Plant 1", "fisinventory", true);
		// The helpers read the current user, org and account from the request context; the drop
		// test shows the current user id landing in each log's operator field.
		RequestContext.get().setCurrUserId(1L);
		RequestContext.get().setOrgId(org.getLong("id"));
		RequestContext.get().setAccountId("demo");

		// 工作日历：周一至周五上班
		DynamicObject calendar = set(BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar"), "createorg", org,
				"isfault", "1", "enable", "1", "status", "C");
		// Covers the weeks around the start day and the lead-time offsets after it; getDayOfWeek()
		// numbers Monday as 1, so values up to 5 get datetype 1 and Saturday and Sunday get 2.
		for (LocalDate d = LocalDate.of(2026, 12, 1); d.isBefore(LocalDate.of(2027, 2, 1)); d = d.plusDays(1)) {
			set(calendar.getDynamicObjectCollection("dateentry").addNew(), "workdate", date(d), "datetype",
					d.getDayOfWeek().getValue() <= 5 ? "1" : "2");
		}
		save(calendar);

		// 物料及其生产信息、两层BOM：BIKE = 1 WHEELSET + 1 FRAME，WHEELSET = 64 SPOKE
		DynamicObject pcs = save("bd_measureunits", "number", "pcs", "precision", 0, "precisionaccount", "1");
		// Maps each material to its manufacturing info; bom() reads it to fill the entrymaterial
		// reference of the product and of each child, so material() must run for every material a
		// BOM names.
		Map<DynamicObject, DynamicObject> mft = new HashMap<>();
		DynamicObject bike = material("BIKE", org, mft);
		DynamicObject wheelset = material("WHEELSET", org, mft);
		DynamicObject frame = material("FRAME", org, mft);
		DynamicObject spoke = material("SPOKE", org, mft);
		// Child arrays are {material, numerator, lead time} with denominator 1, so each WHEELSET
		// needs 64 SPOKE and each BIKE one WHEELSET and one FRAME.
		bom(org, wheelset, mft, pcs, new Object[] { spoke, "64", 1 });
		bom(org, bike, mft, pcs, new Object[] { wheelset, "1", 2 }, new Object[] { frame, "1", 3 });

		// 计划订单与生产工单的元数据，计划订单到生产工单的转换规则
		MainEntityType planType = new MainEntityType("mrp_planorder");
		// The rule below maps qty from the plan order, so the plan type declares that property
		// before it is registered.
		field(planType, new QtyProp(), "qty");
		DataStore.registerType(planType);
		MainEntityType mftOrderType = new MainEntityType("pom_mftorder");
		// billno is required on the target, so a converted bill without one fails the save step.
		field(mftOrderType, new TextProp(), "billno").setMustInput(true);
		EntryType mftEntry = new EntryType("treeentryentity");
		mftOrderType.addProperty(new EntryProp("treeentryentity", mftEntry));
		// getSourceLoadField finds this field through the rule's sourcebillid mapping and reports
		// it as treeentryentity.sourcebillid, the path saveTargetOrder uses to link each bill back
		// to its plan order.
		field(mftEntry, new BigIntProp(), "sourcebillid");
		DataStore.registerType(mftOrderType);
		ConvertRuleElement rule = new ConvertRuleElement();
		rule.setId("mrp_planorder-pom_mftorder");
		rule.setTargetEntityNumber("pom_mftorder");
		// Each pair is {target field, source formula}; sourcebillid takes the plan order's id,
		// which ties a saved bill to its drop log.
		for (String[] map : new String[][] { { "billno", "billno" }, { "material", "material" },
				{ "qty", "qty" }, { "sourcebillid", "id" } }) {
			rule.getFieldMapPolicy().getFieldMaps().add(new FieldMapItem(map[0], new CRFormula(map[1])));
		}
		ConvertServiceHelper.registerRule(rule);

		// 已审核的计划订单：10 辆，2026-12-11（周五）开工
		Date start = date(LocalDate.of(2026, 12, 11));
		// The drop checks require audited billstatus C; drop status A with nothing dropped leaves
		// all 10 available.
		DynamicObject planOrder = set(BusinessDataServiceHelper.newDynamicObject("mrp_planorder"), "billno", "PO-001",
				"billstatus", "C", "dropstatus", "A", "material", bike, "proorpurorg", org, "orderqty",
				new BigDecimal("10"), "dropqty", BigDecimal.ZERO, "unfoldbomdate", start, "startdate", start);
		save(planOrder);

		System.out.println("== BOM expansion of " + planOrder.getString("billno") + " (10 x BIKE)");
		// Fills the order's entry collections in place; only BIKE's own BOM is expanded, so
		// WHEELSET and FRAME appear as rows but SPOKE does not. Standard qty is 10 x 1/1 = 10 for
		// each row, and lead times 2 and 3 move their required dates off the start day.
		PlanOrderBomHelper.getBOMAndBOMExpansion(planOrder);
		for (DynamicObject entry : planOrder.getDynamicObjectCollection("entryentity")) {
			System.out.printf("%-8s type %s  standard %s  required %s  loss %s  required on %s%n",
					NUMBERS.get(entry.getLong("entrymaterial_id")), entry.getString("entryqtytype"),
					entry.getBigDecimal("entrystandqty"), entry.getBigDecimal("entryrequireqty"),
					entry.getBigDecimal("entrylossqty"), DAY.format(entry.getDate("entryrequiredate")));
		}
		// Saves again so the expansion rows are stored with the order before the drop reloads it.
		save(planOrder);

		System.out.println("== Work days");
		System.out.println("3 work days after " + DAY.format(start) + ": "
				+ DAY.format(PlanOrderHelper.getToWorkDate(3, start, org.getLong("id"))));

		System.out.println("== Drop 4 of 10");
		Long planOrderId = planOrder.getLong("id");
		List<Long> ids = new ArrayList<>(Collections.singletonList(planOrderId));
		// Requested drop quantity per plan order id; an order with no entry here is dropped in
		// full, and the drop writes that full quantity back into the map.
		Map<Long, BigDecimal> qtys = new HashMap<>();
		qtys.put(planOrderId, new BigDecimal("4"));
		// Filled by the drop with one value map per plan order, then read and extended by push and
		// saveTargetOrder.
		Map<Long, Map<String, Object>> dropLogs = new HashMap<>();
		PushOrderResult dropped = PlanOrderHelper.dropPlanOrder(ids, "mrp_planorder",
				PlanOrderHelper.getPlanOrderSelectFields(), qtys, dropLogs, "pom_mftorder");
		// The drop test asserts the same case: 4 of 10 dropped gives dropqty 4 and the partial
		// status C.
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(planOrderId, "mrp_planorder", "id,dropqty,dropstatus");
		System.out.println("errors " + dropped.getErrorMap() + ", dropqty " + stored.getBigDecimal("dropqty")
				+ ", dropstatus " + stored.getString("dropstatus"));

		System.out.println("== Push and save the target bill");
		DynamicObject[] orders = BusinessDataServiceHelper.load(ids.toArray(), planType);
		// Only the ids the drop accepted are pushed, so rejected orders never reach conversion.
		PushOrderResult pushed = PlanOrderHelper.push("mrp_planorder", "pom_mftorder", dropped.getPlanOrderIds(),
				orders, qtys, dropLogs, rule.getId(), planType);
		// saveTargetOrder takes the bills both as an array and keyed by primary key.
		Map<Object, DynamicObject> targets = new HashMap<>();
		for (DynamicObject target : pushed.getTargetOrders()) {
			targets.put(target.getPkValue(), target);
		}
		PushOrderResult saved = PlanOrderHelper.saveTargetOrder(orders, "pom_mftorder",
				targets.values().toArray(new DynamicObject[0]), targets, qtys, dropLogs, new Date(),
				PlanOrderHelper.getSourceLoadField(rule), planType, "save");
		// One log per saved plan order, carrying target entity, bill number and the dropped
		// quantity.
		for (Map<String, Object> log : saved.getDropLogMap().values()) {
			System.out.println("saved " + log.get("targetorder") + " " + log.get("targetbillno") + " (qty "
					+ log.get("dropqty") + ") from plan order " + log.get("billno"));
		}
	}

	/**
	 * Midnight in the system zone, the same conversion used for every calendar row, so dates match
	 * calendar days exactly.
	 */
	private static Date date(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Applies alternating name and value pairs in order and returns obj for chaining; an odd count
	 * throws ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
	 */
	private static DynamicObject set(DynamicObject obj, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			obj.set((String) pairs[i], pairs[i + 1]);
		}
		return obj;
	}

	/**
	 * Returns the same object so callers can read the id the save assigns, as material() and main
	 * do.
	 */
	private static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	private static DynamicObject save(String entity, Object... pairs) {
		return save(set(BusinessDataServiceHelper.newDynamicObject(entity), pairs));
	}

	private static <T extends DynamicProperty> T field(MainEntityType type, T prop, String name) {
		prop.setName(name);
		prop.setDisplayName(new LocaleString(name));
		type.addProperty(prop);
		return prop;
	}

	private static <T extends DynamicProperty> T field(EntryType type, T prop, String name) {
		prop.setName(name);
		type.addProperty(prop);
		return prop;
	}

	/**
	 * Saves the material, records its number for printing, and saves its manufacturing info under
	 * the same org.
	 */
	private static DynamicObject material(String number, DynamicObject org, Map<DynamicObject, DynamicObject> mft) {
		DynamicObject material = save("bd_material", "number", number, "status", "C");
		NUMBERS.put(material.getLong("id"), number);
		mft.put(material, save("bd_materialmftinfo", "masterid", material, "createorg", org, "status", "C", "enable",
				"1"));
		return material;
	}

	/** 物料清单：每个子项 {物料, 分子, 领料提前期} */
	private static void bom(DynamicObject org, DynamicObject product, Map<DynamicObject, DynamicObject> mft,
			DynamicObject unit, Object[]... children) {
		// The product's manufacturing info comes from mft, so material() must already have run for
		// it.
		DynamicObject bom = set(BusinessDataServiceHelper.newDynamicObject("pdm_mftbom"), "materialid", product,
				"material", mft.get(product), "createorg", org, "status", "C", "enable", "1");
		// Every child gets qty type A, denominator 1, scrap rate 0.1 and a validity range wide
		// enough to cover the plan order's start.
		for (Object[] child : children) {
			set(bom.getDynamicObjectCollection("entry").addNew(), "entrymaterialid", child[0], "entrymaterial",
					mft.get(child[0]), "entryqtytype", "A", "entryqtynumerator", new BigDecimal((String) child[1]),
					"entryqtydenominator", BigDecimal.ONE, "entryunit", unit, "entryleadtime", child[2],
					"entryscraprate", new BigDecimal("0.1"), "entryvaliddate", date(LocalDate.of(2026, 1, 1)),
					"entryinvaliddate", date(LocalDate.of(2099, 12, 31)));
		}
		save(bom);
	}
}

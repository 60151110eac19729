/*
 * Checks PlanOrderHelper's per-org lookups of material plan and manufacturing rows,
 * inventory-level strategies, aux properties, drop configurations and menu parameters. host()
 * empties the data store and common cache before each test. It then saves three orgs, material M
 * and two audited plan rows, making org1 the request's current org. Org2's row is saved first, so
 * it has the smaller id and is the expected fallback for an org without a row. Results are
 * compared by primary key through pk, so a null result compares as null. Tests that pass a
 * PageCache show a second call returning the first answer even after the row changed.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Material plan / manufacturing info per org (J3), aux properties (J4), drop configuration (J5), menu parameter (J9).
 * Material M has a plan row of org 2 (smaller id) and one of org 1; org 3 has none.
 */
class MaterialInfoTest {

	private static final String PLAN = "mpdm_materialplan";
	private static final String MFT = "bd_materialmftinfo";
	private static final String INV = "msplan_invlevel";
	private static final String PHANTOM = "10020";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms per day; the 24L keeps arithmetic such as now - DAY in
	 * long.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private DynamicObject org1, org2, org3, m, plan1, plan2;
	private long o1, o3, mId;

	/**
	 * The inner set applies the defaults and the outer set applies pairs afterwards, so a caller
	 * can override them. For example, audited(PLAN, org1, co, "materialattr", "10070") ends with
	 * materialattr 10070.
	 */
	private static DynamicObject audited(String entity, DynamicObject org, DynamicObject material, Object... pairs) {
		return save(set(set(BusinessDataServiceHelper.newDynamicObject(entity), "createorg", org, "masterid", material,
				"status", "C", "enable", "1", "materialattr", "10030"), pairs));
	}

	/** msplan_invlevel, rows of org, material, material attribute, lead time */
	private static DynamicObject strategy(DynamicObject createOrg, Object... rows) {
		DynamicObject invLevel = set(BusinessDataServiceHelper.newDynamicObject(INV), "type", "A", "status", "C",
				"enable", "1", "createorg", createOrg);
		// Rows come in groups of four, and each group adds one entryentity row. A count that is
		// not a multiple of four throws on the index past the end.
		for (int i = 0; i < rows.length; i += 4) {
			set(invLevel.getDynamicObjectCollection("entryentity").addNew(), "org", rows[i], "material", rows[i + 1],
					"materialattr", rows[i + 2], "leadtime", rows[i + 3]);
		}
		return save(invLevel);
	}

	/**
	 * Uses the plan entity and the helper's own select field list. A null page means no page cache
	 * is used.
	 */
	private static DynamicObject info(long materialId, long orgId, IPageCache page) {
		return PlanOrderHelper.getMaterialInfo(materialId, orgId, PLAN, PlanOrderHelper.getMaterialPlanSelectFields(), page);
	}

	private static Object pk(DynamicObject obj) {
		return obj == null ? null : obj.getPkValue();
	}

	@BeforeEach
	void host() {
		// Both the store and the common cache are emptied so records and cached lookups of one
		// test cannot reach the next.
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		org1 = save("bos_org", "name", "Org 1");
		org2 = save("bos_org", "name", "Org 2");
		org3 = save("bos_org", "name", "Org 3");
		o1 = org1.getLong("id");
		o3 = org3.getLong("id");
		RequestContext.get().setOrgId(o1);
		m = save("bd_material", "number", "M");
		mId = m.getLong("id");
		// plan2 is saved before plan1 on purpose: org3 has no row and is expected to get plan2,
		// the row with the smallest id.
		plan2 = audited(PLAN, org2, m, "fixedleadtime", 2);
		plan1 = audited(PLAN, org1, m, "fixedleadtime", 1);
	}

	@Test
	void j3MaterialPlanPerOrg() {
		assertEquals(pk(plan1), pk(info(mId, o1, null)));
		assertEquals(pk(plan2), pk(info(mId, o3, null)));
		// A strategy of org3 for org3 and M with lead time 5 then shows up as the plan info's
		// fixedleadtime for o3.
		strategy(org3, org3, m, "10030", 5);
		assertEquals(5, info(mId, o3, null).getInt("fixedleadtime"));
		// Material id 0 has no row and gives null.
		assertNull(info(0L, o1, null));
	}

	@Test
	void strategyOfOwnOrgValidTodayForOrgAndMaterial() {
		DynamicObject m2 = save("bd_material");
		long now = System.currentTimeMillis();
		strategy(org2, org3, m, "10030", 1);
		// Of own's rows, row 0 is for org1 and row 1 is given an end date of yesterday. Row 2 is
		// valid from yesterday to tomorrow, and row 3 is for m2 with the PHANTOM attribute. Org2's
		// strategy is not org3's own, so only row 2 qualifies and the lead time read back is 4.
		DynamicObject own = strategy(org3, org1, m, "10030", 2, org3, m, "10030", 3, org3, m, "10030", 4, org3, m2,
				PHANTOM, 5);
		set(own.getDynamicObjectCollection("entryentity").get(1), "enddate", new Date(now - DAY));
		set(own.getDynamicObjectCollection("entryentity").get(2), "begindate", new Date(now - DAY), "enddate",
				new Date(now + DAY));
		save(own);
		assertEquals(4, PlanOrderHelper.getInvLevel(mId, o3, INV, null, true).getInt("fixedleadtime"));
		// a phantom part, or a part of another material attribute than asked for, is left out
		assertNull(PlanOrderHelper.getInvLevel(m2.getLong("id"), o3, INV, null, true));
		// M's only valid row has attribute 10030, so asking for 10040 gives null.
		assertNull(PlanOrderHelper.getInvLevel(mId, o3, INV, "10040", true));
	}

	@Test
	void phantomAndCollaborativePartsLeftOut() {
		DynamicObject co = save("bd_material");
		DynamicObject coPlan = audited(PLAN, org1, co, "materialattr", "10070");
		// co's row carries attribute 10070 and is left out by the default lookup. The overload
		// with a trailing false returns it.
		assertNull(info(co.getLong("id"), o1, null));
		assertEquals(pk(coPlan), pk(PlanOrderHelper.getMaterialInfo(co.getLong("id"), o1, PLAN, "id", null, null, false)));
		assertNull(PlanOrderHelper.getMaterialInfo(mId, o1, PLAN, "id", null, "10040"));

		DynamicObject ph = save("bd_material");
		audited(PLAN, org1, ph, "materialattr", PHANTOM);
		DynamicObject m2 = save("bd_material");
		audited(PLAN, org2, m2);
		// m2 has only org2's row, but org1's strategy for m2 supplies lead time 6 in the batch
		// result below.
		strategy(org1, org1, m2, "10030", 6);
		List<Long> ids = new ArrayList<>(Arrays.asList(mId, m2.getLong("id"), ph.getLong("id")));
		// One batch for o1 gives M org1's own row and m2 the strategy's lead time, while the
		// phantom material ph has no entry.
		Map<Object, DynamicObject> plans = PlanOrderHelper.getMaterialInfos(ids, o1, PLAN, "id", true);
		assertEquals(pk(plan1), pk(plans.get(mId)));
		assertEquals(6, plans.get(m2.getLong("id")).getInt("fixedleadtime"));
		assertNull(plans.get(ph.getLong("id")));
	}

	@Test
	void batchKeepsOwnRowsAndFallsBackToSmallestId() {
		DynamicObject m3 = save("bd_material");
		DynamicObject first = audited(PLAN, org2, m3);
		audited(PLAN, org3, m3);
		// The strategy is for a new, unrelated material and changes neither result.
		strategy(org1, org1, save("bd_material"), "10030", 6);
		List<Long> ids = new ArrayList<>(Arrays.asList(mId, m3.getLong("id")));
		Map<Object, DynamicObject> plans = PlanOrderHelper.getMaterialInfos(ids, o1, PLAN, "id", true);
		assertEquals(pk(plan1), pk(plans.get(mId)));
		// m3 has rows of org2 and org3 only. Org2's row, saved first with the smaller id, is
		// chosen for o1.
		assertEquals(pk(first), pk(plans.get(m3.getLong("id"))));
	}

	@Test
	void pageCacheAnswersSecondCall() {
		IPageCache page = new PageCache();
		DynamicObject first = info(mId, o1, page);
		// The row is loaded with only "id" selected, given lead time 9 and saved.
		save(set(BusinessDataServiceHelper.loadSingle(pk(plan1), PLAN, "id"), "fixedleadtime", 9));
		DynamicObject second = info(mId, o1, page);
		assertEquals(pk(first), pk(second));
		// The same page returns the cached row with the old lead time 1, while a fresh PageCache
		// reads 9.
		assertEquals(1, second.getInt("fixedleadtime"));
		assertEquals(9, info(mId, o1, new PageCache()).getInt("fixedleadtime"));
	}

	@Test
	void manufacturingInfoPerOrg() {
		// mft2 is saved before mft1, so org2's row has the smaller id.
		DynamicObject mft2 = audited(MFT, org2, m);
		DynamicObject mft1 = audited(MFT, org1, m);
		DynamicObject m2 = save("bd_material");
		DynamicObject mft2b = audited(MFT, org2, m2);
		List<Long> ids = new ArrayList<>(Arrays.asList(mId, m2.getLong("id")));
		Map<Object, DynamicObject> infos = PlanOrderHelper.getMaterialMftInfos(ids, o1, MFT, "id,createorg,masterid");
		assertEquals(Arrays.asList(pk(mft1), pk(mft2b)), Arrays.asList(pk(infos.get(mId)), pk(infos.get(m2.getLong("id")))));

		Set<Object> ms = Collections.singleton(mId);
		Map<Object, Set<Object>> orgMaterials = new HashMap<>();
		orgMaterials.put(o3, ms);
		orgMaterials.put(o1, ms);
		// Keys join material id, "&&" and org id; for material 5 and org 1 the key is "5&&1", and
		// the value is the row's id. Org3 has no manufacturing row and gets mft2.
		Map<String, Long> relations = PlanOrderHelper.getMaterialmftInfos(orgMaterials);
		assertEquals(Arrays.asList(pk(mft1), pk(mft2)), Arrays.asList(relations.get(mId + "&&" + o1), relations.get(mId + "&&" + o3)));

		assertEquals(pk(mft1), pk(PlanOrderHelper.getMaterialMftInfo(mId, o1, MFT, "id", null)));
		assertEquals(pk(mft2), pk(PlanOrderHelper.getMaterialMftInfo(mId, o3, MFT, "id", null)));
		assertEquals(pk(plan2), pk(PlanOrderHelper.getMaterialPlanInfo(mId, o3, PLAN, "id", null)));
		QFilter shortLead = new QFilter("fixedleadtime", "<", 2);
		// The filter fixedleadtime < 2 excludes plan2 (lead time 2), so o3 falls back to plan1
		// (lead time 1).
		assertEquals(pk(plan1), pk(PlanOrderHelper.getMaterialPlanInfo(mId, o3, PLAN, "id", shortLead)));
	}

	@Test
	void j4AuxProperties() {
		DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
		material.set("isuseauxpty", true);
		// Pairs of isaffectplan and flexfield; the second row's flag is the string "1", which
		// getAuxptyEntryMust counts along with true.
		Object[] rows = { true, "f0001", "1", "f0002", false, "f0003" };
		for (int i = 0; i < rows.length; i += 2) {
			set(material.getDynamicObjectCollection("auxptyentry").addNew(), "isaffectplan", rows[i], "auxpty",
					save("bd_auxproperty", "flexfield", rows[i + 1]));
		}
		// The saved material is reloaded with only "id" selected before its aux rows are checked.
		DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk(save(material)), "bd_material", "id");
		DynamicObject full = save("bd_flexauxprop", "value", "{\"f0001\":\"red\",\"f0002\":\"L\"}");
		DynamicObject lacking = save("bd_flexauxprop", "value", "{\"f0001\":\"red\",\"f0003\":\"B7\"}");
		// full holds both required flex fields f0001 and f0002 and gives false. lacking has no
		// f0002, and a null value both give true.
		assertFalse(PlanOrderHelper.dealAuxptyEntry(loaded, full));
		assertTrue(PlanOrderHelper.dealAuxptyEntry(loaded, lacking));
		assertTrue(PlanOrderHelper.dealAuxptyEntry(loaded, null));
		assertEquals(Arrays.asList("f0001", "f0002"), PlanOrderHelper.getAuxptyEntryMust(loaded));
		// M has no aux settings, so the result is false and its required list is empty.
		assertFalse(PlanOrderHelper.dealAuxptyEntry(m, null));
		assertTrue(PlanOrderHelper.getAuxptyEntryMust(m).isEmpty());
	}

	/** 投放配置：每条分录 订单类型、默认、下游单据 */
	private DynamicObject dropConfigure(DynamicObject org, String status, Object... rows) {
		DynamicObject config = set(BusinessDataServiceHelper.newDynamicObject("msplan_dropconfigure"), "createorg",
				org, "status", status, "enable", "1");
		// Rows come in groups of three, and each saves a new bos_entityobject with the given
		// number as its target bill.
		for (int i = 0; i < rows.length; i += 3) {
			set(config.getDynamicObjectCollection("entryentity").addNew(), "ordertype", rows[i], "isdefault",
					rows[i + 1], "targetbill", save("bos_entityobject", "number", rows[i + 2]));
		}
		return save(config);
	}

	@Test
	void j5DropConfiguration() {
		DynamicObject other = dropConfigure(org2, "C", "A", true, "om_mftorder");
		DynamicObject own = dropConfigure(org1, "C", "A", false, "om_mftorder", "A", true, "pom_mftorder", "B", false,
				"pm_purapplybill");
		// Org3's configuration has status "A" rather than "C" and is never returned below.
		dropConfigure(org3, "A", "A", true, "pm_purapplybill");
		assertEquals(pk(own), pk(PlanOrderHelper.getDropConfigure(o1, null)));
		// Type A has a non-default row (om_mftorder) and a default row (pom_mftorder); the default
		// one is returned. Type B has only a non-default row and gives null.
		assertEquals("pom_mftorder", PlanOrderHelper.getTargetEntityByorderType("A", own));
		assertNull(PlanOrderHelper.getTargetEntityByorderType("B", own));
		// The map holds org2's and org1's audited configurations, keyed by primary key.
		assertEquals(new HashSet<>(Arrays.asList(pk(other), pk(own))), PlanOrderHelper.getDropConfigures(o1).keySet());
		assertNull(PlanOrderHelper.getDropConfigure(0L, null));
	}

	@Test
	void dropConfigureOfOtherOrgAndFromPageCache() {
		DynamicObject other = dropConfigure(org2, "C", "A", true, "om_mftorder");
		dropConfigure(org1, "C", "A", true, "pom_mftorder");
		IPageCache page = new PageCache();
		// an org without a configuration of its own gets the one with the smallest id
		assertEquals(pk(other), pk(PlanOrderHelper.getDropConfigure(o3, page)));
		// Org3 now has a configuration of its own, but the same page still answers with org2's
		// (om_mftorder). A fresh PageCache finds org3's own.
		DynamicObject own = dropConfigure(org3, "C", "A", true, "pm_purapplybill");
		DynamicObject cached = PlanOrderHelper.getDropConfigure(o3, page);
		assertEquals("om_mftorder", PlanOrderHelper.getTargetEntityByorderType("A", cached));
		assertEquals(pk(own), pk(PlanOrderHelper.getDropConfigure(o3, new PageCache())));
	}

	@Test
	void j9MenuParameter() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getCustomParams().put("droptype", "auto");
		// The parameter is reached through a supplier. An absent key and a null supplier both give
		// the empty string.
		assertEquals("auto", PlanOrderHelper.getMenuParams(() -> parameter, "droptype"));
		assertEquals("", PlanOrderHelper.getMenuParams(() -> parameter, "billtype"));
		assertEquals("", PlanOrderHelper.getMenuParams(null, "droptype"));
	}
}

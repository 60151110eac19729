/*
 * Checks PlanScopeHelper against orgs, plan scopes, scope warehouses and material scope rows that
 * host() rebuilds before each test, as the class comment lists them. audited here applies the
 * caller's pairs first and then createorg, status "C" and enable "1", so those three cannot be
 * overridden; it also does not save. Results are compared as id lists, whose order counts, or as
 * maps built by supply. scopeSwitch writes the record that turns plan scopes on or off.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan scopes (J15-J19). Scopes: A's S1, S4 (in-org), S3 (cross-org); B's S2. Their warehouses, in order: A S1 W1
 * (inbound), A S1 W2, B S4 W4, B S2 W2, A S3 W3, A S1 W3 (not current). M's scope rows: A's S1 (assist type A),
 * S3 (type B), S4 (not in use); B's S2 (no type), S1 (type A).
 */
class PlanScopeTest {

	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * getBatchDefSupplierInfoConsiderInterAssist keys the supply org under entrysupplyorg, while
	 * getSupplierInfo uses entrysupplyorgunitid.
	 */
	private static final String ORG = "entrysupplyorg";
	private static final String UNIT = "entrysupplyorgunitid";

	private DynamicObject a, b, w1, w2, w3, w4, s1, s2, s3, s4, m, l1;
	private long oa, ob, oc;

	private static DynamicObject audited(String entity, DynamicObject org, Object... pairs) {
		return set(set(BusinessDataServiceHelper.newDynamicObject(entity), pairs), "createorg", org, "status", "C",
				"enable", "1");
	}

	private static long id(DynamicObject obj) {
		return obj.getLong("id");
	}

	private static List<Long> ids(DynamicObject... objs) {
		return Arrays.stream(objs).map(PlanScopeTest::id).collect(Collectors.toList());
	}

	/**
	 * invorg is always the creating org. The row saved with effect "B" is the one the class
	 * comment calls not current.
	 */
	private void scopeWarehouse(DynamicObject org, DynamicObject scope, DynamicObject warehouse, boolean inbound,
			String effect) {
		save(audited("msplan_planscope_whs", org, "planscope", scope, "warehouse", warehouse, "invorg", org,
				"is_ininv_whs", inbound, "effectuate_type", effect));
	}

	/** rows of scope, in use, assist type, inbound and supplier warehouse */
	private void materialScopes(DynamicObject org, DynamicObject material, Object... rows) {
		DynamicObject head = audited("msplan_matplanscop", org, "material", material);
		// Rows come in groups of five. Both in-storage and supplier org are the creating org, and
		// the shipping location is always l1, which is why l1 appears in expected supply maps.
		for (int i = 0; i < rows.length; i += 5) {
			set(head.getDynamicObjectCollection("entrymatplanscop").addNew(), "planscope", rows[i], "start_useing",
					rows[i + 1], "inter_assist_type", rows[i + 2], "in_storage_org", org, "in_storage_warehouse",
					rows[i + 3], "supplier_org", org, "supplier_warehouse", rows[i + 4], "supplier_shipping", l1);
		}
		save(head);
	}

	/** supply info: org key, org, warehouse, location (0 if null) */
	private static Map<String, Long> supply(String orgKey, DynamicObject... values) {
		// Values must number at least three and run org, warehouse, location; null maps to 0L. For
		// example, supply(UNIT, a, w1, l1) gives {entrysupplyorgunitid: id(a), entrywarehouse:
		// id(w1), entrylocation: id(l1)}.
		Map<String, Long> info = new HashMap<>();
		String[] keys = { orgKey, "entrywarehouse", "entrylocation" };
		for (int i = 0; i < keys.length; i++) {
			info.put(keys[i], values[i] == null ? 0L : id(values[i]));
		}
		return info;
	}

	private static void scopeSwitch(Object enabled, String initStatus) {
		// Always id 1, so each call writes the same switch record, as the changing results in j15
		// show.
		save("msplan_planscopeinit", "id", 1L, "enableplanscope", enabled, "initstatus", initStatus);
	}

	@BeforeEach
	void host() {
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		a = save("bos_org", "name", "A");
		b = save("bos_org", "name", "B");
		oa = id(a);
		ob = id(b);
		oc = id(save("bos_org", "name", "C"));
		RequestContext.get().setOrgId(oa);
		w1 = save("bd_warehouse");
		w2 = save("bd_warehouse");
		w3 = save("bd_warehouse");
		w4 = save("bd_warehouse");
		l1 = save("bd_location");
		s1 = save(audited("msplan_planscope", a, "type", "A"));
		s2 = save(audited("msplan_planscope", b, "type", "A"));
		s3 = save(audited("msplan_planscope", a, "type", "B"));
		s4 = save(audited("msplan_planscope", a, "type", "A"));
		// Row order matters: getPlanScope returns the scope of the org's first row.
		scopeWarehouse(a, s1, w1, true, "A");
		scopeWarehouse(a, s1, w2, false, "A");
		scopeWarehouse(b, s4, w4, true, "A");
		scopeWarehouse(b, s2, w2, true, "A");
		scopeWarehouse(a, s3, w3, false, "A");
		scopeWarehouse(a, s1, w3, false, "B");
		m = save("bd_material", "number", "M");
		DynamicObject typeA = save("msplan_interassisttype", "type", "A");
		DynamicObject typeB = save("msplan_interassisttype", "type", "B");
		// A's rows: S1 in use with type A (in W1, supplier W1); S3 in use as "1" with type B (in
		// W3, supplier W4); S4 not in use (W4, W4).
		materialScopes(a, m, s1, true, typeA, w1, w1, s3, "1", typeB, w3, w4, s4, false, null, w4, w4);
		// B's rows: S2 in use with no type (W2, W2); S1 in use with type A (W2, W2).
		materialScopes(b, m, s2, true, null, w2, w2, s1, true, typeA, w2, w2);
	}

	@Test
	void j15PlanScopeSwitch() {
		// With no switch record the result is false. Only enabled true together with init status
		// "B" gives true.
		assertFalse(PlanScopeHelper.isEnablePlanScope());
		scopeSwitch("0", "B");
		assertFalse(PlanScopeHelper.isEnablePlanScope());
		scopeSwitch(true, "A");
		assertFalse(PlanScopeHelper.isEnablePlanScope());
		scopeSwitch(true, "B");
		assertTrue(PlanScopeHelper.isEnablePlanScope());
	}

	@Test
	void j16PlanScopes() {
		// A's own warehouse row first, though B's row for A's scope S4 follows
		assertEquals(id(s1), PlanScopeHelper.getPlanScope(oa));
		// assist type A from the org, any other type (or none) from the purchase org
		assertEquals(ids(s1, s2), PlanScopeHelper.getPlanScopes(id(m), oa, ob));
		// An org without scopes gives 0L, not null.
		assertEquals(0L, PlanScopeHelper.getPlanScope(oc));
	}

	@Test
	void planScopesOfOrgsAndMaterial() {
		// current in-org scopes only, unless the caller gives a filter
		assertEquals(ids(s1, s1, s4, s2), PlanScopeHelper.getPlanScopes(oa));
		assertEquals(ids(s2), PlanScopeHelper.getPlanScopes(Arrays.asList(ob)));
		// Only S3 comes back, although the not-current S1 row also names W3.
		assertEquals(ids(s3), PlanScopeHelper.getPlanScopes(Arrays.asList(oa), new QFilter("warehouse", "=", w3)));
		// material rows in use only
		assertEquals(ids(s1, s3, s1), PlanScopeHelper.getPlanScopes(Arrays.asList(oa), id(m)));
		assertEquals(ids(s1, s3), PlanScopeHelper.getPlanScopes(oa, id(m)));
		QFilter inbound = new QFilter("entrymatplanscop.in_storage_warehouse", "=", w3);
		assertEquals(ids(s3), PlanScopeHelper.getPlanScopes(oa, id(m), inbound));
		// An org without scope rows gives null, not an empty list.
		assertNull(PlanScopeHelper.getPlanScopes(oc, id(m)));
	}

	@Test
	void j17InboundOrgAndWarehouse() {
		assertEquals(id(w1), PlanScopeHelper.getInwareInfo(id(s1), oa, id(m)).get("inwarehouse"));
		assertEquals(ob, PlanScopeHelper.getInwareInfo(id(s2), oa, id(m)).get("inwarorg"));
		// S4's material row is not in use, so there is no inbound info.
		assertNull(PlanScopeHelper.getInwareInfo(id(s4), oa, id(m)));
		assertEquals(oa, PlanScopeHelper.getInwareInfoByInwarehouse(id(w2), oa).get("inwarorg"));
		assertEquals(id(s2), PlanScopeHelper.getInwareInfoByInwarehouse(id(w2), ob, true).get("planscope"));
		// only rows of the asked kind: A's own W2 row is not inbound
		assertEquals(id(s2), PlanScopeHelper.getInwareInfoByInwarehouse(id(w2), oa, true).get("planscope"));
		Map<Long, Long> scopes = PlanScopeHelper.getPlanscopeBywarehouses(new HashSet<>(ids(w1, w2, w3)), ob);
		// Each warehouse maps to its scope: W1 to S1, W2 to S2, W3 to S3.
		assertEquals(ids(s1, s2, s3), Arrays.asList(scopes.get(id(w1)), scopes.get(id(w2)), scopes.get(id(w3))));
		assertEquals(id(w1), PlanScopeHelper.getInwareInfoByPlanscope(id(s1), oa, true).get("inwarehouse"));
	}

	@Test
	void inboundOrgFromStockSupplyPolicy() {
		DynamicObject sa1 = save("bos_org");
		DynamicObject sa2 = save("bos_org");
		DynamicObject sb = save("bos_org");
		// The first org of each array owns the policy, and the rest are its storage orgs.
		DynamicObject[][] policies = { { b, sb }, { a, sa1, sa2 } };
		for (DynamicObject[] orgs : policies) {
			DynamicObject policy = audited("mrp_stocksupply_policy", orgs[0]);
			for (int i = 1; i < orgs.length; i++) {
				policy.getDynamicObjectCollection("entryentity").addNew().set("storageorg", orgs[i]);
			}
			save(policy);
		}
		// Each entry is org, warehouse and init status; startstatus is always "B".
		Object[][] setups = { { sa2, w1, "B" }, { sb, w1, "B" }, { sa1, w2, "B" }, { sa1, w3, "A" }, { a, w3, "B" } };
		for (Object[] setup : setups) {
			save("im_warehousesetup", "org", setup[0], "warehouse", setup[1], "initstatus", setup[2], "startstatus", "B");
		}
		// W1 is set up for sa2 (A's storage org) and for sb (B's), and only sa2 is returned for A.
		// W4 has no setup, which gives 0L.
		assertEquals(id(sa2), PlanScopeHelper.getInwareOrg(oa, id(w1)));
		assertEquals(0L, PlanScopeHelper.getInwareOrg(oa, id(w4)));
		// without plan scopes the org's own initialized warehouses, with them those of the policy's storage orgs
		assertEquals(ids(w3), PlanScopeHelper.getInwareHouses(oa));
		scopeSwitch(true, "B");
		// Enabled, the result is sa2's W1 and sa1's W2. sa1's W3 setup has init status "A" and is
		// left out.
		assertEquals(ids(w1, w2), PlanScopeHelper.getInwareHouses(oa));
	}

	@Test
	void j18SupplyOrgAndWarehouse() {
		// the supplier warehouse W1 of A's S1 row belongs to S1; W4 of its S3 row does not belong to S3
		assertEquals(supply(UNIT, a, w1, l1), PlanScopeHelper.getSupplierInfo(oa, id(m)));
		assertEquals(supply(UNIT, b, w2, l1), PlanScopeHelper.getSupplierInfo(ob, id(m)));
		// A material without scope rows gives null, while the cases below give an empty map.
		assertNull(PlanScopeHelper.getSupplierInfo(oa, id(save("bd_material"))));
		Set<Long> ms = Collections.singleton(id(m));
		// The key concatenates material, org and warehouse ids with no separator; the leading ""
		// forces string concatenation over long addition. Ids 7, 1 and 3 give "713".
		String key = id(m) + "" + oa + id(w1);
		assertEquals(supply(UNIT, a, w1, l1), PlanScopeHelper.getSupplierInfo(id(s1), oa, id(w1), ms).get(key));
		key = id(m) + "" + oa + id(w2);
		assertEquals(supply(UNIT, b, w2, l1), PlanScopeHelper.getSupplierInfo(id(s2), oa, id(w2), ms).get(key));
		assertEquals(supply(UNIT, a, w1, l1), PlanScopeHelper.getSupplierInfo(id(w1), oa, id(m)));
		assertTrue(PlanScopeHelper.getSupplierInfo(id(save("bd_warehouse")), oa, id(m)).isEmpty());
		// A DynamicObject yields its id and a Long yields itself, while the String "7" gives 0L.
		assertEquals(Arrays.asList(id(m), 7L, 0L), Arrays.asList(PlanScopeHelper.getDataId(m),
				PlanScopeHelper.getDataId(7L), PlanScopeHelper.getDataId("7")));
		// a supplier warehouse outside the row's scope gives nothing
		DynamicObject m2 = save("bd_material");
		materialScopes(a, m2, s1, true, null, w1, w4);
		// W4 is not a warehouse of S1, so the row yields an empty map.
		assertTrue(PlanScopeHelper.getSupplierInfo(oa, id(m2)).isEmpty());
	}

	@Test
	void defaultSupplyBySourceThenPlanScope() {
		DynamicObject m3 = save("bd_material");
		DynamicObject l0 = save("bd_location");
		DynamicObject l3 = save("bd_location");
		DynamicObject bom = audited("pdm_mftbom", a);
		set(bom.getDynamicObjectCollection("entry").addNew(), "entrysupplyorg", b, "entrywarehouse", w3,
				"entrylocation", l3);
		save(bom);
		// Reads the single BOM entry back as one flat row holding the entry fields.
		DynamicObject bomEntry = QueryServiceHelper.query("pdm_mftbom",
				"entry.entrysupplyorg,entry.entrywarehouse,entry.entrylocation", null).get(0);
		DynamicObject version = save("pdm_manuversion", "supstockorgid", b, "supwarehouseid", w4, "suplocationid", l3);
		Map<String, DynamicObject> boms = new HashMap<>();
		Map<String, DynamicObject> materials = new HashMap<>();
		Map<String, DynamicObject> infos = new HashMap<>();
		// The key's first letter is saved as invinfosrc, and keys ending in 3 use m3, which has no
		// scope rows. The manufacturing info is always a, W1, l0. The BOM entry is b, W3, l3, and
		// the version is b, W4, l3.
		for (String key : new String[] { "A", "B", "B3", "C", "D", "D3" }) {
			boms.put(key, bomEntry);
			materials.put(key, key.endsWith("3") ? m3 : m);
			infos.put(key, save(audited("bd_materialmftinfo", a, "masterid", materials.get(key), "invinfosrc",
					key.substring(0, 1), "supplyorgunitid", a, "warehouse", w1, "location", l0)));
		}
		// The same infos map is passed for both map parameters.
		Map<String, Map<String, Long>> supply = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(boms,
				materials, infos, infos, a, version);
		// Key A takes the BOM entry's values, and C takes the version's.
		assertEquals(supply(ORG, b, w3, l3), supply.get("A"));
		// the material's row for scope S1 of the warehouse W1 overrides the manufacturing info
		assertEquals(supply(ORG, a, w1, l1), supply.get("B"));
		// m3 has no scope row, so the manufacturing info's location l0 stays.
		assertEquals(supply(ORG, a, w1, l0), supply.get("B3"));
		assertEquals(supply(ORG, b, w4, l3), supply.get("C"));
		// the version's W4 is in scope S4, not in use for M: manufacturing info, then its plan scope
		assertEquals(supply(ORG, a, w1, l1), supply.get("D"));
		assertEquals(supply(ORG, a, w1, l0), supply.get("D3"));

		supply = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(boms, materials, infos, infos, a, null);
		// Without a version, C's org, warehouse and location are all 0, while D3 still takes the
		// manufacturing info.
		assertEquals(supply(ORG, null, null, null), supply.get("C"));
		assertEquals(supply(ORG, a, w1, l0), supply.get("D3"));
	}

	private DynamicObject manuVersion(DynamicObject org, DynamicObject mft, long fromDays, long toDays) {
		long now = System.currentTimeMillis();
		// Dates are offsets from now in days. For instance, -1 to 30 is valid from yesterday until
		// thirty days ahead.
		return save(audited("pdm_manuversion", org, "material", mft, "begindate", new Date(now + fromDays * DAY),
				"enddate", new Date(now + toDays * DAY)));
	}

	private static Object version(long material, long org, IPageCache page) {
		DynamicObject version = PlanScopeHelper.getManuVersiontInfo(material, org, "pdm_manuversion", "id", 0L, page);
		return version == null ? null : version.getPkValue();
	}

	@Test
	void j19ManufacturingVersion() {
		DynamicObject mft = save(audited("bd_materialmftinfo", a, "masterid", m));
		DynamicObject otherOrgs = manuVersion(b, mft, -1, 1);
		// Org a's first version ended yesterday and is never chosen.
		manuVersion(a, mft, -10, -1);
		DynamicObject own = manuVersion(a, mft, -1, 30);
		IPageCache page = new PageCache();
		assertEquals(own.getPkValue(), version(id(m), oa, page));
		// Org c has no version of its own. b's version, saved first, has the smallest id among the
		// valid ones.
		assertEquals(otherOrgs.getPkValue(), version(id(m), oc, null));
		save(set(own, "enable", "0"));
		// The page still returns the version cached before it was disabled, while a fresh
		// PageCache falls back to b's.
		assertEquals(own.getPkValue(), version(id(m), oa, page));
		assertEquals(otherOrgs.getPkValue(), version(id(m), oa, new PageCache()));
		// A material without manufacturing info gives null.
		assertNull(version(id(save("bd_material")), oa, null));
	}
}

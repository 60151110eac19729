/*
 * Checks PlanViewOrgHelper's org filter for a list column, the org ids of the plan view, the orgs
 * the current user holds permission for, and a base-data entity's control view. host() saves the
 * plan view under PLAN_VIEW and a second view, five orgs and their structure rows. It also sets
 * account, user and current org (org2) and clears the user's permission limit with a null list.
 * Results come from the common cache after the first call, which is why host() clears it before
 * each test.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Plan-view orgs (J20). In the plan view, orgs 1, 2 and 3 (disabled) are control units, org 4 is not; org 5 is a
 * control unit of another view.
 */
class PlanViewOrgTest {

	/**
	 * The plan view is saved under this fixed id, while the other view gets a generated one.
	 */
	private static final long PLAN_VIEW = 914427355726916608L;
	private static final long USER = 42L;

	private DynamicObject view, org1, org2, org3, org4, org5;

	private static DynamicObject org(String name, boolean enable) {
		return save("bos_org", "name", new LocaleString(name), "enable", enable);
	}

	private static void structure(DynamicObject view, DynamicObject org, boolean ctrlUnit) {
		save("bos_org_structure", "view", view, "org", org, "isctrlunit", ctrlUnit);
	}

	private static List<String> captions(CommonFilterColumn column) {
		return column.getComboItems().stream().map(item -> item.getCaption().toString()).collect(Collectors.toList());
	}

	/**
	 * The "old" item seeded first is absent from every expected caption list, so the helper
	 * replaces the items rather than appending.
	 */
	private static CommonFilterColumn filter() {
		CommonFilterColumn column = new CommonFilterColumn();
		column.getComboItems().add(new ComboItem(new LocaleString("old"), "0"));
		PlanViewOrgHelper.setPlanViewOrgFilter(column, "mrp_planorder", "mrp");
		return column;
	}

	/**
	 * Default values are compared as strings, so ids are turned into strings here.
	 */
	private static String id(DynamicObject obj) {
		return obj.getPkValue().toString();
	}

	@BeforeEach
	void host() {
		DataStore.clear();
		CacheFactory.getCommonCacheFactory().clear();
		RequestContext.get().setAccountId("acct-1");
		RequestContext.get().setCurrUserId(USER);
		// With a null list the user is not limited, and j20 lists every enabled control unit of
		// the plan view.
		PermissionServiceHelper.setPermOrgs(USER, null);
		view = save("bos_org_viewschema", "id", PLAN_VIEW, "number", "15");
		DynamicObject otherView = save("bos_org_viewschema", "number", "01");
		org1 = org("Org 1", true);
		org2 = org("Org 2", true);
		org3 = org("Org 3", false);
		org4 = org("Org 4", true);
		org5 = org("Org 5", true);
		structure(view, org1, true);
		structure(view, org2, true);
		structure(view, org3, true);
		structure(view, org4, false);
		structure(otherView, org5, true);
		RequestContext.get().setOrgId(org2.getLong("id"));
	}

	@Test
	void j20PlanViewOrgs() {
		CommonFilterColumn column = filter();
		// Org3 is disabled, org4 is not a control unit and org5 belongs to another view, so only
		// Org 1 and Org 2 remain.
		assertEquals(Arrays.asList("Org 1", "Org 2"), captions(column));
		assertEquals(Collections.singletonList(id(org2)), column.getDefaultValues());
		// Unlike the captions, the id set includes the disabled org3.
		assertEquals(new HashSet<>(Arrays.asList(org1.getPkValue(), org2.getPkValue(), org3.getPkValue())),
				PlanViewOrgHelper.getOrgIdsByPlanView());
	}

	@Test
	void defaultIsFirstItemWhenCurrentOrgNotAmongThem() {
		RequestContext.get().setOrgId(org4.getLong("id"));
		// The current org4 is not among the items, so the default is the first item, org1.
		assertEquals(Collections.singletonList(id(org1)), filter().getDefaultValues());
		PermissionServiceHelper.setPermOrgs(USER, Collections.singletonList(org4.getLong("id")));
		CommonFilterColumn column = filter();
		assertEquals(Collections.emptyList(), column.getComboItems());
		// With permission for org4 alone there are no items, yet the default is still the current
		// org4.
		assertEquals(Collections.singletonList(id(org4)), column.getDefaultValues());
	}

	@Test
	void secondCallServedFromCache() {
		filter();
		// Org4 becomes a control unit after the first call. The cached list still answers until
		// the cache is cleared.
		structure(view, org4, true);
		assertEquals(Arrays.asList("Org 1", "Org 2"), captions(filter()));
		CacheFactory.getCommonCacheFactory().clear();
		assertEquals(Arrays.asList("Org 1", "Org 2", "Org 4"), captions(filter()));
	}

	@Test
	void userLimitedToSomeOrgs() {
		PermissionServiceHelper.setPermOrgs(USER, Arrays.asList(org2.getLong("id"), org4.getLong("id")));
		assertEquals(Collections.singletonList("Org 2"), captions(filter()));
		// The captions drop org4, which is not a control unit, but getHasPermOrg returns both
		// permitted orgs in the order given.
		assertEquals(Arrays.asList(org2.getPkValue(), org4.getPkValue()), PlanViewOrgHelper.getHasPermOrg("mrp_planorder", "mrp"));
	}

	@Test
	void controlViewOfBaseDataEntity() {
		save("bd_basedataview", "basedata", "bd_material", "ctrlview", view);
		save("bd_basedataview", "basedata", "bd_material");
		// Of the two views saved for bd_material, the one with a ctrlview gives that view's number
		// "15". An entity without a row gives "".
		assertEquals("15", PlanViewOrgHelper.getCtrlViewByEntityType("bd_material"));
		assertEquals("", PlanViewOrgHelper.getCtrlViewByEntityType("bd_customer"));
	}
}

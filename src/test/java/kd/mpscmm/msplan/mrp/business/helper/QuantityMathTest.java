/*
 * Checks PlanOrderHelper's quantity arithmetic on plan-order data objects built in memory. It
 * covers standard and demand quantities by qty type and loss formula, the per-entry recalculation
 * that writes standard, required and loss quantities, the drop requirement, and copentry totals.
 * Most expected BigDecimals are compared with equals, so each one pins the scale as well as the
 * value. Later steps read fields that earlier steps wrote, so the statements must run in order.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.mrp.business.helper.Host.*;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class QuantityMathTest {

	@Test
	void j1QuantityMath() {
		// A/C scale with the order qty, B is fixed
		assertEquals(dec("7.50"), PlanOrderHelper.calculateStandQty(2, "A", BigDecimal.ONE, dec("10"), dec("3"), dec("4")));
		// Type B leaves out the 10: 3 ÷ 4 = 0.75, while type A above gives 10 × 3 ÷ 4 = 7.50.
		assertEquals(dec("0.75"), PlanOrderHelper.calculateStandQty(2, "B", BigDecimal.ONE, dec("10"), dec("3"), dec("4")));
		// loss formula A divides by 1 - rate, B multiplies by 1 + rate; both add the fixed scrap
		assertEquals(dec("13.50"), PlanOrderHelper.calculateDemadQty("A", 2, true, dec("10"), dec("0.2"), dec("1")));
		// Formula A above: 10 ÷ (1 − 0.2) = 12.5, plus 1 = 13.50; formula B here: 10 × (1 + 0.2) =
		// 12, plus 1 = 13.00.
		assertEquals(dec("13.00"), PlanOrderHelper.calculateDemadQty("B", 2, true, dec("10"), dec("0.2"), dec("1")));
		// With the flag false, neither the rate nor the fixed scrap is applied, which leaves 10 at
		// two decimals.
		assertEquals(dec("10.00"), PlanOrderHelper.calculateDemadQty("B", 2, false, dec("10"), dec("0.2"), dec("1")));

		DynamicObject planOrder = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
		planOrder.set("orderqty", dec("20"));
		DynamicObject entry = planOrder.getDynamicObjectCollection("entryentity").addNew();
		entry.set("wastagerateformula", "B");
		entry.set("entryqtytype", "A");
		entry.set("entryqtynumerator", dec("2"));
		entry.set("entryqtydenominator", dec("1"));
		entry.set("entryscraprate", dec("0.1"));
		entry.set("entryfixscrap", dec("1"));
		// Standard 20 × 2 ÷ 1 = 40; required under formula B 40 × 1.1 + 1 = 45; loss is required
		// minus standard, 5.
		PlanOrderHelper.recalCulationQty(entry, planOrder, null, 0, dec("20"), dec("10"));
		assertEquals(dec("40.00"), entry.getBigDecimal("entrystandqty"));
		assertEquals(dec("45.00"), entry.getBigDecimal("entryrequireqty"));
		assertEquals(dec("5.00"), entry.getBigDecimal("entrylossqty"));

		// Only the header and 5 are passed, so the 20 comes from orderqty: the entry's required 45
		// × 5 ÷ 20 = 11.25.
		PlanOrderHelper.dealDropRequireqty(planOrder, dec("5"));
		assertEquals(dec("11.25"), entry.getBigDecimal("entrydroprequireqty"));

		DynamicObjectCollection copentrys = planOrder.getDynamicObjectCollection("copentry");
		copentrys.addNew().set("copentryqty", dec("0.5"));
		// A row's total is its copentryqty times the given 20: 0.5 × 20 = 10; compareTo ignores
		// scale, so any scale of 10 passes.
		PlanOrderHelper.recalCulationCopentrysQty(copentrys, dec("20"));
		assertEquals(0, dec("10").compareTo(copentrys.get(0).getBigDecimal("copentryallqty")));
	}

	/** 有替代方案时按原分录标准用量折算；有替代料且替代数量大于 0 时需求为 0；订单数量为 0 时投放需求为 0 */
	@Test
	void recalculationFollowsReplacePlanAndReplacedMaterials() {
		DynamicObject planOrder = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
		// This row only carries a standard quantity of 30 and is passed below as the old entry.
		DynamicObject oldEntry = planOrder.getDynamicObjectCollection("entryentity").addNew();
		oldEntry.set("entrystandqty", dec("30"));
		DynamicObject entry = planOrder.getDynamicObjectCollection("entryentity").addNew();
		entry.set("wastagerateformula", "A");
		entry.set("entryqtytype", "B");
		entry.set("entryqtynumerator", dec("2"));
		entry.set("entryqtydenominator", dec("1"));
		entry.set("entryscraprate", dec("0.5"));
		entry.set("entryreplaceplan", BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan"));
		// With a replace plan set, the result starts from the old entry's 30: 30 × 2 ÷ 1 = 60;
		// formula A then gives 60 ÷ (1 − 0.5) = 120, with no fixed scrap.
		PlanOrderHelper.recalCulationQty(entry, planOrder, oldEntry, 1, dec("20"), dec("10"));
		assertEquals(dec("60.00"), entry.getBigDecimal("entrystandqty"));
		assertEquals(dec("120.00"), entry.getBigDecimal("entryrequireqty"));

		entry.set("entryrepmaterials", "M-2");
		entry.set("entryrepqty", dec("1"));
		// Type B is fixed: 2 ÷ 1 = 2.00; required is exactly BigDecimal.ZERO, scale 0 under
		// equals, so loss is 0 − 2 = −2.00.
		PlanOrderHelper.recalCulationQty(entry, planOrder, null, 1, dec("20"), dec("10"));
		assertEquals(dec("2.00"), entry.getBigDecimal("entrystandqty"));
		assertEquals(BigDecimal.ZERO, entry.getBigDecimal("entryrequireqty"));
		assertEquals(dec("-2.00"), entry.getBigDecimal("entrylossqty"));

		// orderqty was never set on this header and reads as zero, so the drop requirement is
		// zero; the 8 makes sure the zero does not just come from the earlier zero requirement.
		entry.set("entryrequireqty", dec("8"));
		PlanOrderHelper.dealDropRequireqty(planOrder, dec("5"));
		assertEquals(BigDecimal.ZERO, entry.getBigDecimal("entrydroprequireqty"));
	}
}

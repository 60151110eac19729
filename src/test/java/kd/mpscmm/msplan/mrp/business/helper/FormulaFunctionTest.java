/*
 * Checks the formula-function lists and calculation field trees of ResourceFieldHelper and
 * BillFieldEntityHelper. The XML that getFuncsXML returns is reduced to the text of its <Id>
 * elements, so which functions appear and in what order can be compared as one list string.
 * Custom-method registration is checked by each entry's id, group and sequence. The trees are
 * built from FieldPickerTest's shared bill parameter and flattened with its tree and ids
 * renderers.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;

class FormulaFunctionTest {

	/**
	 * Collects each <Id> element's text in document order. The reluctant (.*?) stops at the first
	 * closing tag. For "<Id>A</Id><Id>B</Id>" this gives [A, B], where a greedy .* would give the
	 * single entry "A</Id><Id>B".
	 */
	private static List<String> functionIds(String xml) {
		List<String> ids = new ArrayList<>();
		Matcher matcher = Pattern.compile("<Id>(.*?)</Id>").matcher(xml);
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		return ids;
	}

	@Test
	void j21FunctionList() {
		String xml = ResourceFieldHelper.getFuncsXML(new String[] { "ROUND", "DATEDIFF", "GetInwareOrgByOrg" });
		// The output keeps the helper's own order, not the request array's: DATEDIFF was asked for
		// second but comes last.
		assertEquals("[ROUND, GetInwareOrgByOrg, DATEDIFF]", functionIds(xml).toString());
		// The whole element run for DATEDIFF is matched as one string, so the element order inside
		// an entry and its group, sequence, definition, return type and name are all fixed at
		// once. Passing xml as the message prints the full output on failure.
		assertTrue(xml.contains("<Id>DATEDIFF</Id><GroupId>DateTime</GroupId><Seq>10</Seq>"
				+ "<Def>DATEDIFF(sourcedate, destdate)</Def><ReturnType>long</ReturnType><Name>日期比较</Name>"), xml);
		// the common list is filtered anew on each call
		assertEquals("[IIF, GetRelationOrg]", functionIds(ResourceFieldHelper.getFuncsXML(new String[] { "IIF", "GetRelationOrg" })).toString());
	}

	@Test
	void customMethodsOnlyThoseAskedFor() {
		// The set mixes the built-in DATEDIFF with three custom names and is passed to two of the
		// three calls below.
		Set<String> asked = new HashSet<>(Arrays.asList("GetRelationOrg", "GetInwareOrgByOrg", "GetPurChaseOrgByOrg", "DATEDIFF"));
		FunctionTypes funcs = new FunctionTypes();
		// the custom set leaves out the production org pair
		ResourceFieldHelper.addCustomMethods(funcs, asked);
		ResourceFieldHelper.addRelationOrgCustomMethod(funcs, new HashSet<>(Arrays.asList("DATEDIFF")));
		ResourceFieldHelper.addRelationProductOrgCustomMethod(funcs, asked);
		// Joining id, group and sequence lets one assertion cover which entries were added, their
		// order of addition across the three calls and their metadata. Each id appears once,
		// although asked reaches two calls.
		assertEquals("[GetRelationOrg:Common:1, DATEDIFF:DateTime:10, GetInwareOrgByOrg:Common:2, GetPurChaseOrgByOrg:Common:3]",
				funcs.getFunctionTypes().stream().map(f -> f.getId() + ":" + f.getGroupId() + ":" + f.getSeq())
						.collect(Collectors.toList()).toString());
		// Index 0 is GetRelationOrg, going by the list asserted just above.
		FunctionType relationOrg = funcs.getFunctionTypes().get(0);
		assertEquals("GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)", relationOrg.getDef());
		assertEquals("采购组织委托的收货组织", relationOrg.getName().toString());
		// Only the opening of the description is compared, so later text in it can change without
		// failing here.
		assertTrue(relationOrg.getDesc().toString().startsWith("1.函数描述：获取受源组织委托的目标组织；\n2.函数格式"));
	}

	@Test
	void j22CalculationTree() {
		BillTreeBuildParameter parameter = FieldPickerTest.param();
		// With primary key fields asked for, the expected tree below carries id nodes at head and
		// entry level.
		parameter.setIncludePKField(true);
		TreeNode root = ResourceFieldHelper.buildCalTreeNodes(parameter);
		// no link entry; ids and seqs come as captioned key nodes; head base data fields keep the bill's name
		assertEquals("mrp_demo(billhead(id billno billstatus bizdate createtime remark org(mrp_demo.org.id mrp_demo.org.name))"
				+ " billentry(billentry.id billentry.seq billentry.material(billentry.material.id billentry.material.number"
				+ " billentry.material.baseunit(billentry.material.baseunit.id billentry.material.baseunit.number"
				+ " billentry.material.baseunit.precision)) billentry.qty billentry.reqdate billentry.auxpty(billentry.auxpty.id"
				+ " billentry.auxpty.number billentry.auxpty.precision)) subentry(subentry.subqty))", FieldPickerTest.tree(root));
		// The head's first child is the id node, and its caption joins the bill's name and the
		// field's name with a dot.
		assertEquals("需求单.内码", root.getChildren().get(0).getChildren().get(0).getText());
		// Child 1 of the root is billentry, and its child 1 is billentry.seq.
		assertEquals("物料明细.序号", root.getChildren().get(1).getChildren().get(1).getText());
	}

	@Test
	void calculationTreeOnlySelectedEntriesNeverLinks() {
		BillTreeBuildParameter parameter = FieldPickerTest.param();
		// billentry_lk is selected along with billentry but yields no nodes. The QtyProp match
		// then leaves billentry.qty as the only field under billentry.
		parameter.setSelectedEntity(Arrays.asList("billentry", "billentry_lk"));
		parameter.setMatchedClassType(QtyProp.class);
		assertEquals("billentry billentry.qty", FieldPickerTest.ids(BillFieldEntityHelper.buildFldCalTreeNodes(parameter)));
	}
}

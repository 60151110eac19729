/*
 * Tests for BillFieldEntityHelper. Each test builds an in-memory bill: head fields, an org, a
 * material entry whose material points to a unit type, a sub-entry and a link entry. It then
 * checks what the helper returns for that bill: field trees and flat node lists, property paths
 * and captions, field-type names, must-input fields, model classification and the source app. The
 * builder methods make fresh metadata on every call, so a test can change it freely. tree and ids
 * turn the helper's output into short strings that one assertEquals can compare. The DataStore is
 * cleared before each test, because some tests register types or save metadata rows in it.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FieldPickerTest {

	/**
	 * Gives the property its name, an alias of "f" plus the name (billno becomes fbillno) and a
	 * caption, then adds it to the type. It returns the same typed property, so callers can chain
	 * setMustInput, setAlias(null) or setBaseEntityId. The alias matters to the onlyPhysicsField
	 * test, which expects fields without an alias to be dropped.
	 */
	static <T extends DynamicProperty> T field(EntityType type, T prop, String name, String caption) {
		prop.setName(name);
		prop.setAlias("f" + name);
		prop.setDisplayName(new LocaleString(caption));
		type.addProperty(prop);
		return prop;
	}

	/**
	 * The base entity id is the referenced type's name, and that type is also set as the complex
	 * type. The complex type is what lets paths such as billentry.material.baseunit.precision
	 * resolve into the referenced type's fields.
	 */
	static <T extends BasedataProp> T basedata(EntityType type, T prop, String name, String caption,
			MainEntityType bdType) {
		field(type, prop, name, caption).setBaseEntityId(bdType.getName());
		prop.setComplexType(bdType);
		return prop;
	}

	/**
	 * Wraps the entry type in an EntryProp named after the entry and adds it to the parent.
	 * Nesting a sub-entry this way is why subqty's absolute name is billentry.subentry.subqty.
	 */
	private static <T extends EntityType> T entry(EntityType parent, T entryType, String caption) {
		entryType.setDisplayName(new LocaleString(caption));
		parent.addProperty(new EntryProp(entryType.getName(), entryType));
		return entryType;
	}

	/**
	 * The id field is added before any extra fields, so every base data type lists its id first,
	 * as in org(org.id org.name).
	 */
	static MainEntityType basedataType(String number, DynamicProperty... fields) {
		MainEntityType type = new MainEntityType(number);
		field(type, new BigIntProp(), "id", "内码");
		for (DynamicProperty prop : fields) {
			type.addProperty(prop);
		}
		return type;
	}

	/** 宿主给出的单据：表头各类字段与组织，物料明细（物料引用带计量单位的物料类型），子分录与关联分录 */
	static MainEntityType bill(String number) {
		// The unit type is referenced both by the material's base unit and by the flex field
		// auxpty.
		MainEntityType unit = basedataType("bd_measureunit");
		field(unit, new TextProp(), "number", "编码");
		field(unit, new IntegerProp(), "precision", "精度");
		MainEntityType material = basedataType("bd_material");
		field(material, new TextProp(), "number", "编码");
		basedata(material, new BasedataProp(), "baseunit", "基本单位", unit);
		MainEntityType org = basedataType("bos_org");
		field(org, new MuliLangTextProp(), "name", "名称");

		MainEntityType bill = new MainEntityType(number);
		bill.setDisplayName(new LocaleString("需求单"));
		field(bill, new BigIntProp(), "id", "内码");
		// billno and qty are the only fields marked must-input, which is what j26MustInputFields
		// expects.
		field(bill, new TextProp(), "billno", "单据编号").setMustInput(true);
		field(bill, new ComboProp(), "billstatus", "单据状态");
		field(bill, new DateProp(), "bizdate", "业务日期");
		field(bill, new DateTimeProp(), "createtime", "创建时间");
		// Clearing the alias makes remark a field without an alias for the onlyPhysicsField tests.
		field(bill, new MuliLangTextProp(), "remark", "备注").setAlias(null);
		basedata(bill, new OrgProp(), "org", "组织", org);
		EntryType entry = entry(bill, new EntryType("billentry"), "物料明细");
		field(entry, new BigIntProp(), "id", "内码");
		field(entry, new IntegerProp(), "seq", "序号");
		basedata(entry, new MaterielProp(), "material", "物料", material);
		field(entry, new QtyProp(), "qty", "数量").setMustInput(true);
		field(entry, new DateTimeProp(), "reqdate", "需求日期");
		basedata(entry, new FlexProp(), "auxpty", "辅助属性", unit);
		// The sub-entry and the link entry are both nested inside billentry, not added to the bill
		// directly.
		field(entry(entry, new SubEntryType("subentry"), "子明细"), new QtyProp(), "subqty", "子数量");
		field(entry(entry, new LinkEntryType("billentry_lk"), "关联"), new BigIntProp(), "billentry_lk_sid", "源单内码");
		return bill;
	}

	/**
	 * A new bill is built on every call, so fields added by one test never show up in another.
	 */
	static BillTreeBuildParameter param() {
		BillTreeBuildParameter parameter = new BillTreeBuildParameter();
		parameter.setMainType(bill("mrp_demo"));
		return parameter;
	}

	/** 树写成 id(下级 …) */
	static String tree(TreeNode node) {
		return node.getChildren().isEmpty() ? node.getId()
				: node.getId() + node.getChildren().stream().map(FieldPickerTest::tree).collect(Collectors.joining(" ", "(", ")"));
	}

	/**
	 * The flat lists from buildFldTreeNodes are joined in list order, which these tests expect to
	 * put each parent node before its own children.
	 */
	static String ids(List<TreeNode> nodes) {
		return nodes.stream().map(TreeNode::getId).collect(Collectors.joining(" "));
	}

	@BeforeEach
	void clearStore() {
		DataStore.clear();
	}

	@Test
	void j23BillFieldTree() {
		// Head field ids stay bare, while entry fields and base data subfields carry their path as
		// a prefix. The sub-entry and link entry appear as siblings of billentry under the root.
		TreeNode root = BillFieldEntityHelper.buildBillTreeNodes(param());
		assertEquals("mrp_demo(billhead(id billno billstatus bizdate createtime remark org(org.id org.name))"
				+ " billentry(billentry.id billentry.seq billentry.material(billentry.material.id billentry.material.number"
				+ " billentry.material.baseunit(billentry.material.baseunit.id billentry.material.baseunit.number"
				+ " billentry.material.baseunit.precision)) billentry.qty billentry.reqdate billentry.auxpty)"
				+ " subentry(subentry.subqty) billentry_lk(billentry_lk.billentry_lk_sid))", tree(root));
		assertEquals("需求单", root.getText());
		// The root's children are billhead, billentry, subentry and billentry_lk in that order, so
		// index 1 is the material entry and index 2 beneath it is material, after id and seq.
		TreeNode entry = root.getChildren().get(1);
		assertEquals("物料明细", entry.getText());
		assertEquals("物料", entry.getChildren().get(2).getText());
	}

	@Test
	void matchedClassAndPropertyFamilies() {
		BillTreeBuildParameter parameter = param();
		parameter.setMatchedClassType(DateTimeProp.class);
		// The billhead and billentry containers are listed before their matching fields. subentry
		// and the link entry have no match, so they are left out.
		assertEquals("billhead bizdate createtime billentry billentry.reqdate", ids(BillFieldEntityHelper.buildFldTreeNodes(parameter)));
		// The class type is reset so that only the matched property decides the following cases.
		parameter.setMatchedClassType(null);
		// a date matches date-time fields, an integer the quantity fields, a text the multi-language and combo fields
		parameter.setMatchedProperty(new DateProp());
		assertEquals("billhead bizdate createtime billentry billentry.reqdate", ids(BillFieldEntityHelper.buildFldTreeNodes(parameter)));
		parameter.setMatchedProperty(new IntegerProp());
		// The head has no integer-family field, so billhead is absent. The sub-entry shows up
		// because subqty is a quantity field.
		assertEquals("billentry billentry.seq billentry.qty subentry subentry.subqty", ids(BillFieldEntityHelper.buildFldTreeNodes(parameter)));
		parameter.setMatchedProperty(new TextProp());
		assertEquals("billhead billno billstatus remark", ids(BillFieldEntityHelper.buildFldTreeNodes(parameter)));
	}

	@Test
	void basedataMatchesSameClassEntityOrMaster() {
		BillTreeBuildParameter parameter = param();
		MainEntityType head = parameter.getMainType();
		// This field is listed below even though its base entity id differs in case from
		// bd_material and it has no complex type set.
		field(head, new BasedataProp(), "srcmaterial", "源物料").setBaseEntityId("BD_MATERIAL");
		// The three-argument overload builds a property without adding it to any type, so
		// basedataType can take it as one of its varargs.
		BasedataProp master = field(new BasedataProp(), "masterid", "主数据");
		master.setBaseEntityId("bd_material");
		// purinfo's own type is not bd_material, yet it and purinfo.masterid are expected because
		// masterid refers to bd_material. supplier refers to nothing matching and is absent.
		basedata(head, new BasedataProp(), "purinfo", "采购信息", basedataType("bd_materialpurinfo", master));
		basedata(head, new BasedataProp(), "supplier", "供应商", basedataType("bd_supplier"));
		MaterielProp matched = new MaterielProp();
		matched.setBaseEntityId("bd_material");
		parameter.setMatchedProperty(matched);
		assertEquals("billhead srcmaterial purinfo purinfo.masterid billentry billentry.material",
				ids(BillFieldEntityHelper.buildFldTreeNodes(parameter)));
	}

	/**
	 * No alias is set and the property is added to no type; the caller decides where it goes.
	 */
	private static BasedataProp field(BasedataProp prop, String name, String caption) {
		prop.setName(name);
		prop.setDisplayName(new LocaleString(caption));
		return prop;
	}

	@Test
	void dynamicTextWrapsFieldIds() {
		BillTreeBuildParameter parameter = param();
		parameter.setDynamicText(true);
		String tree = tree(BillFieldEntityHelper.buildBillTreeNodes(parameter));
		// The root and billhead ids stay unwrapped. Field ids and base data subfield ids are
		// wrapped in braces.
		assertTrue(tree.startsWith("mrp_demo(billhead({id} {billno} "), tree);
		assertTrue(tree.contains(" {billentry.material}({billentry.material.id} {billentry.material.number}"
				+ " {billentry.material.baseunit}({billentry.material.baseunit.id} "), tree);
	}

	@Test
	void flexFieldsListBasedataWithoutFlexReferences() {
		BillTreeBuildParameter parameter = param();
		parameter.setMatchedClassType(TextProp.class);
		// the base data fields themselves always, their fields by the match; the base unit follows its own matched fields
		assertEquals("billhead org org.name billentry billentry.material billentry.material.number"
				+ " billentry.material.baseunit.number billentry.material.baseunit billentry.auxpty",
				ids(BillFieldEntityHelper.buildFlexFldTreeNodes(parameter)));
	}

	@Test
	void filterDateOrBasedata() {
		// The first flag keeps only date fields and the second only base data fields. In the
		// base-data case the nested base unit is not listed.
		assertEquals("billhead bizdate createtime billentry billentry.reqdate",
				ids(BillFieldEntityHelper.buildFldTreeNodes(param(), true, false)));
		assertEquals("billhead org billentry billentry.material billentry.auxpty",
				ids(BillFieldEntityHelper.buildFldTreeNodes(param(), false, true)));
		// otherwise a base data field's own id comes first under it
		List<TreeNode> nodes = BillFieldEntityHelper.buildFldTreeNodes(param(), false, false);
		// The node right after billentry.material in the flat list is looked up, to check that the
		// material's id node follows it.
		TreeNode idNode = nodes.get(Arrays.asList(ids(nodes).split(" ")).indexOf("billentry.material") + 1);
		assertEquals("billentry.material.id", idNode.getId());
		assertEquals("billentry.material", idNode.getParentid());
		// The caption comes from the id field that basedataType adds to every base data type.
		assertEquals("内码", idNode.getText());
	}

	@Test
	void onlyPhysicsFieldsDropFieldsWithoutAlias() {
		BillTreeBuildParameter parameter = param();
		parameter.setOnlyPhysicsField(true);
		((DynamicProperty) parameter.getMainType().findProperty("seq")).setAlias(null);
		String all = ids(BillFieldEntityHelper.buildFldTreeNodes(parameter));
		assertFalse(all.contains("remark") || all.contains("billentry.seq"), all);
		// the filtering form drops only id and seq without alias
		String filtered = ids(BillFieldEntityHelper.buildFldTreeNodes(parameter, false, false));
		// Under the three-argument form, remark stays even without an alias, while seq is still
		// dropped.
		assertTrue(filtered.contains("remark") && !filtered.contains("billentry.seq"), filtered);
	}

	@Test
	void linkEntryOnlyWhenSelected() {
		BillTreeBuildParameter parameter = param();
		parameter.setSelectedEntity(Arrays.asList("billentry"));
		List<TreeNode> nodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
		// Only root-level nodes are compared. With billentry selected, the link entry billentry_lk
		// is left out, although j23 lists it when nothing is selected.
		assertEquals("billhead billentry subentry", ids(nodes.stream()
				.filter(node -> "mrp_demo".equals(node.getParentid())).collect(Collectors.toList())));
	}

	@Test
	void inhModelsDropTheirListedFields() {
		// For every listed model id, the _inh form drops billstatus and createtime from the head,
		// and the plain form keeps all seven head fields.
		for (String model : BillFieldEntityHelper.modelId) {
			assertEquals("id billno bizdate remark org", ids(BillFieldEntityHelper
					.buildBillTreeNodes(param(), model + "_inh").getChildren().get(0).getChildren()), model);
			assertEquals("id billno billstatus bizdate createtime remark org", ids(BillFieldEntityHelper
					.buildBillTreeNodes(param(), model).getChildren().get(0).getChildren()), model);
		}
	}

	@Test
	void j24PropertyPath() {
		MainEntityType bill = bill("mrp_demo");
		Map<String, IDataEntityProperty> props = BillFieldEntityHelper.findPropertys(bill, "billentry.material.baseunit.precision");
		// The map keys follow the path segments in order, each keyed by its own name, not by its
		// full path.
		assertEquals("[billentry, material, baseunit, precision]", props.keySet().toString());
		MainEntityType unit = (MainEntityType) ((BasedataProp) props.get("baseunit")).getComplexType();
		// precision resolves to the very instance on the unit type reached through baseunit's
		// complex type.
		assertSame(unit.getProperty("precision"), props.get("precision"));
		assertEquals("物料明细.物料.基本单位.精度", BillFieldEntityHelper.buildPropFullCaption(bill, "billentry.material.baseunit.precision"));
		IDataEntityProperty subqty = bill.findProperty("subqty");
		// The absolute name includes the parent entry. The display name at 264 starts at the
		// sub-entry caption and leaves out 物料明细.
		assertEquals("billentry.subentry.subqty", BillFieldEntityHelper.getAbsolutePropertyName(subqty));
		assertEquals("子明细.子数量", BillFieldEntityHelper.getAbsoluteDisplayPropertyName(subqty));
		assertEquals("billno", BillFieldEntityHelper.getAbsolutePropertyName(bill.findProperty("billno")));
		// A head field gets the 单据头 caption, not the bill's own caption 需求单.
		assertEquals("单据头.单据编号", BillFieldEntityHelper.getAbsoluteDisplayPropertyName(bill.findProperty("billno")));
	}

	@Test
	void propertyPathHeadPrefixesKeysAndUnknowns() {
		MainEntityType bill = bill("mrp_demo");
		// the bill's own name is skipped; a head path gets the head caption
		assertEquals("单据头.组织.名称", BillFieldEntityHelper.buildPropFullCaption(bill, "mrp_demo.org.name"));
		assertEquals("单据头.组织", BillFieldEntityHelper.buildPropFullCaption(bill, "mrp_demo.org"));
		// billhead alone resolves to the head's id field, giving the caption 单据头.内码.
		assertEquals("单据头.内码", BillFieldEntityHelper.buildPropFullCaption(bill, "billhead"));
		Map<String, IDataEntityProperty> props = BillFieldEntityHelper.findPropertys(bill, "billentry.material.id");
		assertSame(((BasedataProp) props.get("material")).getComplexType().getProperty("id"), props.get("id"));
		props = BillFieldEntityHelper.findPropertys(bill, "nosuch.qty");
		// An unknown first segment yields one entry keyed by the whole path with a null value. The
		// caption then falls back to the raw path.
		assertTrue(props.containsKey("nosuch.qty") && props.get("nosuch.qty") == null);
		assertEquals("nosuch.qty", BillFieldEntityHelper.buildPropFullCaption(bill, "nosuch.qty"));
	}

	@Test
	void j25FieldTypeName() {
		assertEquals("物料", BillFieldEntityHelper.getMetaDataFieldType(new MaterielProp()));
		assertEquals("复选框", BillFieldEntityHelper.getMetaDataFieldType(new BooleanProp()));
	}

	@Test
	void fieldTypeIsTheFirstMatchingClass() {
		// subclasses are named before their parents, except the main org (an org)
		assertEquals("大文本", BillFieldEntityHelper.getMetaDataFieldType(new LargeTextProp()));
		assertEquals("单价", BillFieldEntityHelper.getMetaDataFieldType(new PriceProp()));
		assertEquals("辅助属性", BillFieldEntityHelper.getMetaDataFieldType(new FlexProp()));
		assertEquals("日期时间", BillFieldEntityHelper.getMetaDataFieldType(new DateProp()));
		assertEquals("组织", BillFieldEntityHelper.getMetaDataFieldType(new MainOrgProp()));
		// DecimalProp and MulBasedataProp have no type name, so the lookup gives null for them.
		assertNull(BillFieldEntityHelper.getMetaDataFieldType(new DecimalProp()));
		assertNull(BillFieldEntityHelper.getMetaDataFieldType(new MulBasedataProp()));
	}

	@Test
	void j26MustInputFields() {
		MainEntityType bill = bill("mrp_demo");
		// The bill is registered in the DataStore before its must-input fields are looked up.
		DataStore.registerType(bill);
		// The keys are sorted before comparing, so the map's own order is never relied on. Keys
		// are absolute names such as billentry.qty.
		assertEquals("[billentry.qty, billno]", BillFieldEntityHelper.getMustInputFields(bill).keySet().stream().sorted()
				.collect(Collectors.toList()).toString());
	}

	@Test
	void bomExpandModelsTakeCheckBoxesDefaultingTrue() {
		// The bill's number marks it as a BOM expansion model for the assertion below.
		MainEntityType bill = bill("mrp_bomexpand_model_inh");
		field(bill, new BooleanProp(), "isexpand", "展开").setDefValue(Boolean.TRUE);
		field(bill, new BooleanProp(), "isreplace", "替代").setMustInput(true);
		DataStore.registerType(bill);
		// isexpand is expected because it is a check box defaulting to true, though not
		// must-input. isreplace is must-input yet absent.
		assertEquals("[billentry.qty, billno, isexpand]", BillFieldEntityHelper.getMustInputFields(bill).keySet().stream()
				.sorted().collect(Collectors.toList()).toString());
	}

	/**
	 * Saves one bos_entitymeta row with the given id, number, parent row and inherit path, and
	 * returns that row.
	 */
	private static DynamicObject meta(String id, String number, DynamicObject parent, String inheritpath) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_entitymeta");
		row.set("id", id);
		row.set("number", number);
		row.set("parentid", parent);
		row.set("inheritpath", inheritpath);
		SaveServiceHelper.save(new DynamicObject[] { row });
		return row;
	}

	@Test
	void j27ModelClassification() {
		DynamicObject model = meta("mrp_demandbill_model", "mrp_demandbill_model", null, null);
		DynamicObject demand = meta("2KQ7B0XW1N3C", "pom_mrpdemand", model, "/mrp_demandbill_model");
		DynamicObject order = meta("0ZL5S1C8PQ2A", "sm_salorder", null, null);
		DynamicObject template = meta("msplan_reportfield_tpl", "msplan_reportfield_tpl", null, null);
		DynamicObject report = meta("4F8RX2M9TB1D", "msplan_stockrpt", template, "/3H565I47ZN/P/4F8RX2M9TB1D");
		// A model, its child and a null entry together still count as all msplan models. Adding
		// sm_salorder breaks that.
		assertTrue(BillFieldEntityHelper.isAllMsplanModel(model, demand, null));
		assertFalse(BillFieldEntityHelper.isAllMsplanModel(demand, order));
		assertTrue(BillFieldEntityHelper.isReportExtModel(template));
		// order paired with report passes because report's parent is the report template. order
		// paired with demand does not, and a lone null is rejected.
		assertTrue(BillFieldEntityHelper.isReportExtModel(order, report));
		assertFalse(BillFieldEntityHelper.isReportExtModel(order, demand));
		assertFalse(BillFieldEntityHelper.isReportExtModel((DynamicObject) null));
	}

	/**
	 * Empty subclass used only to get a model class other than BillModel itself.
	 */
	static class PluginBillModel extends BillModel {
	}

	@Test
	void j28SourceAppType() {
		BillModel model = new BillModel();
		model.setAppId("mpscmm");
		assertEquals("mpscmm", BillFieldEntityHelper.getSourceAppType(model));
		// a plug-in's own model class moves the app id out of the class read
		PluginBillModel pluginModel = new PluginBillModel();
		pluginModel.setAppId("mpscmm");
		// The same app id set on the subclass gives an empty string, not the app id.
		assertEquals("", BillFieldEntityHelper.getSourceAppType(pluginModel));
	}
}

/*
 * Builds selectable field trees from bill metadata and resolves the dotted field paths those trees
 * use. The builders walk each entity of a MainEntityType and turn qualifying properties into
 * TreeNodes whose id is their dotted path. They descend through basedata references and return a
 * flat list linked only by parent ids; buildBillTreeNodes then assembles that list into a tree
 * under a bill root. findPropertys and buildPropFullCaption map a path back to properties and
 * captions, and the other static helpers classify field types, collect must-input fields, read a
 * model's app id by reflection and query entity metadata for model inheritance.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UserProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BillTypeDifferentialHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mrp.common.consts.BillFieldTransferNotSelectFieldConst;

public class BillFieldEntityHelper {

	public static final String CUSTPARAM_TREENODES = "treenodes";

	public static final String FORMID_SELECTFIELD = "botp_selectfield";

	/**
	 * Holds only static helpers, so instances are never created.
	 */
	private BillFieldEntityHelper() {
	}

	/**
	 * Creates the node for one property, or returns null when the property fails isMatchType or is
	 * not a DynamicProperty; callers read null as "not offered". The parent id comes from
	 * parentNode, which must be non-null whenever a node is built. Example: prefix "entryentity"
	 * and property "qty" give id "entryentity.qty", or "{entryentity.qty}" when isDynamicText is
	 * set.
	 */
	private static TreeNode BuildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String prefix, boolean isDynamicText) {
		TreeNode fldNode = null;
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = null;
		if (fldProperty instanceof DynamicProperty) {
			prop = (DynamicProperty) fldProperty;
		}
		if (isMatch && prop != null) {
			// A blank prefix is how head fields are built, so their id is the bare property name.
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}
			// Falls back to the code name when there is no display name, so the node text is never
			// null.
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();

			// Field nodes start collapsed; entity and bill nodes are opened by the callers.
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}
		return fldNode;
	}

	/**
	 * Decides whether a field may be offered for the requested match; with neither filter set
	 * every property matches. matchedClassType requires an instance of that class. matchedProperty
	 * requires an instance of its class, except that basedata pairs also match on a shared sample
	 * master or an equal base entity id, and three families count as interchangeable:
	 * date/datetime, integer/decimal/qty, and text/multi-language text/combo.
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType) {
		boolean isMatch = true;
		// A class mismatch only sets the flag, so the family checks below can still turn it back
		// to true when matchedProperty is given.
		if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
			isMatch = false;
		}
		if (null != matchedProperty) {
			// Basedata against basedata: the two early returns accept the field outright and skip
			// both the matchedClassType result and the family checks.
			if ((matchedProperty instanceof BasedataProp) && (fldProperty instanceof BasedataProp)) {
				BasedataProp matchedBdProp = (BasedataProp) matchedProperty;
				BasedataProp fldBdProp = (BasedataProp) fldProperty;
				if (matchedProperty.getClass().isInstance(fldProperty))
					return true;
				if (matchedBdProp.isFromSampleMaster(fldBdProp))
					return true;
				// Otherwise two basedata fields match only when they point at the same base
				// entity, compared ignoring case.
				if (!StringUtils.equalsIgnoreCase(matchedBdProp.getBaseEntityId(), fldBdProp.getBaseEntityId())) {
					isMatch = false;
				}
			} else if (!matchedProperty.getClass().isInstance(fldProperty)) {
				isMatch = false;
			}
			// Family example: target DecimalProp, field IntegerProp; the isInstance test fails and
			// isMatch is false, then this chain sets it back to true. A DateProp target against a
			// TextProp field stays false.
			if (!isMatch && ((matchedProperty instanceof DateProp) || (matchedProperty instanceof DateTimeProp))
					&& ((fldProperty instanceof DateProp) || (fldProperty instanceof DateTimeProp))) {
				isMatch = true;
			} else if (!isMatch && ((matchedProperty instanceof IntegerProp) || (matchedProperty instanceof DecimalProp)
					|| (matchedProperty instanceof QtyProp)) && ((fldProperty instanceof IntegerProp)
							|| (fldProperty instanceof DecimalProp) || (fldProperty instanceof QtyProp))) {
				isMatch = true;
			} else if (!isMatch && ((matchedProperty instanceof TextProp) || (matchedProperty instanceof MuliLangTextProp)
					|| (matchedProperty instanceof ComboProp)) && ((fldProperty instanceof TextProp) || 
							(fldProperty instanceof MuliLangTextProp) || (fldProperty instanceof ComboProp))) {
				isMatch = true;
			}
		}
		return isMatch;
	}

	/**
	 * Builds the bill tree and, for the three inherited planning models named below, first drops
	 * field nodes whose ids appear in that model's exclusion set. Any other entityNumber leaves
	 * the list unfiltered. The root has an empty parent id and the main entity's name as id.
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String entityNumber) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
		Set<String> fieldSet = null;
		if ("mrp_demandbill_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getDemandNotExistFields();
		} else if ("mrp_supply_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getSupplyNotExistFields();
		} else if ("mrp_bomexpand_model_inh".equals(entityNumber)) {
			fieldSet = BillFieldTransferNotSelectFieldConst.getBomNotExistFields();
		}
		// Removal goes through the iterator so the list can change while it is walked; ids must
		// match exactly, prefix included. When a removed node was a basedata field, its referenced
		// children no longer find their parent in the map below and are attached directly to the
		// root.
		if (fieldSet != null && !fieldSet.isEmpty()) {
			Iterator<TreeNode> treeNodeIterator = fldNodes.iterator();
			while (treeNodeIterator.hasNext()) {
				TreeNode treeNode = treeNodeIterator.next();
				if (fieldSet.contains(treeNode.getId())) {
					treeNodeIterator.remove();
				}
			}
		}
		// The id map is built only after filtering, so removed nodes cannot act as parents. If two
		// nodes share an id, the later one in the list wins.
		Map<String,TreeNode> nodeMap = new HashMap<>(16);
		for(TreeNode node:fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		// Nodes whose parent id is not a field node id, such as entity nodes, hang under the root
		// with the root id set as parent. All others are added to their parent in list order,
		// which fixes the order of children.
		for(TreeNode node:fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if(parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			}else {
				parentNode.addChild(node);
			}
		}

		return billNode;
	}

	/**
	 * Same assembly as the overload above, without removing any fields.
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		List<TreeNode> fldNodes = buildFldTreeNodes(parameter);
		Map<String,TreeNode> nodeMap = new HashMap<>(16);
		for(TreeNode node:fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		for(TreeNode node:fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if(parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			}else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}


	/**
	 * Lists only basedata fields, each with the fields reachable through its reference. The
	 * basedata field itself is built with no match filter, while its referenced fields are
	 * filtered by the parameter's matched property and class. A FlexProp field keeps its own node
	 * but loses all referenced nodes.
	 */
	public static List<TreeNode> buildFlexFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		MainEntityType mainType = parameter.getMainType();

		// The set holds every entity key, so the condition below passes for every entity, link
		// entries included; the parameter's selected entities play no part here.
		HashSet<String> selectedEntity = new HashSet<String>();
		for (String entityKey : mainType.getAllEntities().keySet()) {
			selectedEntity.add(entityKey);
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			if (selectedEntity.contains(entry.getKey()) || !(entityType instanceof LinkEntryType)) {
				String entityNodeId = entityType.getName();
				String entityNodeName = "";
				boolean isHead = false;
				if (entityType instanceof MainEntityType) {
					entityNodeName = ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business"); //$NON-NLS-N$
					entityNodeId = "billhead";
					isHead = true;
				} else {
					if (entityType.getDisplayName() != null) {
						entityNodeName = entityType.getDisplayName().toString();
					}
				}
				TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
				entityNode.setIsOpened(true);
				List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
				Iterator<IDataEntityProperty> pIterator = entityType.getFields().values().iterator();
				while (pIterator.hasNext()) {
					IDataEntityProperty property = pIterator.next();
					boolean matched = false;
					// With onlyPhysicsField set, any property whose alias is blank is left out.
					if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
						continue;
					}
					if (property instanceof BasedataProp) {
						TreeNode fldNode = null;
						if (isHead) {
							fldNode = BuildFldTreeNode(property, null, null, entityNode, "", parameter.isDynamicText());
						} else {
							fldNode = BuildFldTreeNode(property, null, null, entityNode, entityType.getExtendName(),
									parameter.isDynamicText());
						}
						if (fldNode != null) {
							entityFldNodes.add(fldNode);
							matched = true;
							BasedataProp bdProp = (BasedataProp) property;
							MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
							// Entry fields are addressed through the entity's extend name, head
							// fields by name alone. Example: extend name "entryentity" and field
							// "material" give prefix "entryentity.material", so a referenced
							// "number" field gets id "entryentity.material.number".
							StringBuilder prefix = new StringBuilder();
							if (!isHead)
								prefix.append(entityType.getExtendName()).append('.').append(property.getName());
							else
								prefix.append(property.getName());
							List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
									parameter.getMatchedClassType(), fldNode, prefix.toString(), parameter.isDynamicText());
							// Clearing here means a flex field never contributes referenced nodes.
							if (property instanceof FlexProp) {
								refNodes.clear();
							}
							if (refNodes.size() > 0) {
								entityFldNodes.addAll(refNodes);
								if (!matched)
									entityFldNodes.add(fldNode);
							}
						}
					}
				}
				// Entities that yield no field nodes are omitted; otherwise the entity node is
				// added first so it precedes its fields in the flat list.
				if (entityFldNodes.size() > 0) {
					nodes.add(entityNode);
					nodes.addAll(entityFldNodes);
				}
			}
		}
		return nodes;
	}

	/**
	 * Main field-tree builder used by buildBillTreeNodes. Every field is tested against the
	 * parameter's matched property and class. A basedata field that matched is then expanded into
	 * its referenced fields, recursively and with the same filter. Flex fields are not expanded.
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		MainEntityType mainType = parameter.getMainType();

		HashSet<String> selectedEntity = new HashSet<String>();
		selectedEntity.addAll(parameter.getSelectedEntity());
		// An empty selection means every entity is selected.
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>();
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			// Only link entries depend on the selection; every other entity is always walked.
			if (selectedEntity.contains(entry.getKey()) || !(entityType instanceof LinkEntryType)) {
				String entityNodeId = entityType.getName();
				String entityNodeName = "";
				boolean isHead = false;
				if (entityType instanceof MainEntityType) {
					entityNodeName = ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business"); //$NON-NLS-N$
					entityNodeId = "billhead";
					isHead = true;
				} else {
					if (entityType.getDisplayName() != null) {
						entityNodeName = entityType.getDisplayName().toString();
					}
				}
				TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
				entityNode.setIsOpened(true);
				List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
				Iterator<IDataEntityProperty> pIterator = entityType.getFields().values().iterator();
				while (pIterator.hasNext()) {
					IDataEntityProperty property = pIterator.next();
					boolean matched = false;
					if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
						continue;
					}
					TreeNode fldNode = null;
					if (isHead) {
						fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
					} else {
						fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), entityNode, entityType.getExtendName(),
								parameter.isDynamicText());
					}
					if (fldNode != null) {
						entityFldNodes.add(fldNode);
						matched = true;
					}
					// Expansion happens only for basedata fields that matched themselves, so
					// fldNode is already set here and referenced nodes always have their parent in
					// the list.
					if (property instanceof BasedataProp && matched) {
						if (fldNode == null) {
							fldNode = BuildFldTreeNode(property, null, null, entityNode, "", parameter.isDynamicText());
						}
						BasedataProp bdProp = (BasedataProp) property;
						MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
						StringBuilder prefix = new StringBuilder();
						if (!isHead)
							prefix.append(entityType.getExtendName()).append('.').append(property.getName());
						else
							prefix.append(property.getName());
						List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), fldNode, prefix.toString(), parameter.isDynamicText());
						if (property instanceof FlexProp) {
							refNodes.clear();
						}
						if (refNodes.size() > 0) {
							entityFldNodes.addAll(refNodes);
							if (!matched)
								entityFldNodes.add(fldNode);
						}
					}
				}
				if (entityFldNodes.size() > 0) {
					nodes.add(entityNode);
					nodes.addAll(entityFldNodes);
				}
			}
		}
		return nodes;
	}

	/**
	 * Variant that can also list primary-key and sequence nodes and that expands every basedata
	 * field, matched or not. Unselected entities and all link entries are skipped outright, unlike
	 * in buildFldTreeNodes.
	 */
	public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		MainEntityType mainType = parameter.getMainType();

		HashSet<String> selectedEntity = new HashSet<String>();
		selectedEntity.addAll(parameter.getSelectedEntity());
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>();
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			if (!selectedEntity.contains(entry.getKey())) {
				continue;
			}
			EntityType entityType = entry.getValue();
			if (entityType instanceof LinkEntryType) {
				continue;
			}
			String entityNodeId = entityType.getName();
			String entityNodeName = "";
			boolean isHead = false;
			if (entityType instanceof MainEntityType) {
				entityNodeName = ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business"); //$NON-NLS-N$
				entityNodeId = "billhead";
				isHead = true;
			} else {
				if (entityType.getDisplayName() != null) {
					entityNodeName = entityType.getDisplayName().toString();
				}
			}
			TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
			entityNode.setIsOpened(true);
			List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();

			// Key nodes are added before the ordinary fields so they head the entity's list.
			if (parameter.isIncludePKField()) {
				buildPKFldTreeNode(entityType, entityNode, entityFldNodes, parameter);
			}

			Iterator<IDataEntityProperty> pIterator = entityType.getFields().values().iterator();
			while (pIterator.hasNext()) {
				IDataEntityProperty property = pIterator.next();
				boolean matched = false;
				if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())) {
					continue;
				}
				// Plain id and seq fields are skipped here; buildPKFldTreeNode supplies captioned
				// nodes for them instead when key fields are requested.
				if ("id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
					continue;
				}
				TreeNode fldNode = null;
				if (isHead) {
					fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
				} else {
					fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), entityNode, entityType.getExtendName(),
							parameter.isDynamicText());
				}
				if (fldNode != null) {
					entityFldNodes.add(fldNode);
					matched = true;
				}
				// An unmatched basedata field still gets a node built without filters, so
				// referenced fields that do match have a parent. That node is added after its
				// children only when some child matched, and is left out otherwise.
				if (property instanceof BasedataProp) {
					if (fldNode == null) {
						fldNode = BuildFldTreeNode(property, null, null, entityNode, "", parameter.isDynamicText());
					}
					BasedataProp bdProp = (BasedataProp) property;
					MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
					// This prefix always starts with the extend name, head fields included,
					// whereas the other builders use the bare field name for head fields.
					List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
							parameter.getMatchedClassType(), fldNode,
							entityType.getExtendName() + '.' + property.getName(), parameter.isDynamicText());
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
						if (!matched)
							entityFldNodes.add(fldNode);
					}
				}
			}
			if (entityFldNodes.size() > 0) {
				nodes.add(entityNode);
				nodes.addAll(entityFldNodes);
			}
		}
		return nodes;
	}

	/**
	 * Recursively lists the fields of a referenced basedata type under bdFldNode, applying the
	 * match filters at every level and skipping entry properties. A nested basedata field that
	 * does not match is expanded through an unfiltered fallback node, kept only if something
	 * beneath it matched. Example: prefix "material" with a basedata "unit" that holds "name"
	 * gives node "material.unit" as the parent of "material.unit.name".
	 */
	private static List<TreeNode> BuildBDFldRefPropNodes(MainEntityType bdType, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode bdFldNode, String prefix, boolean isDynamicText) {
		List<TreeNode> refNodes = new ArrayList<TreeNode>();
		// A property without a referenced type yields an empty list, which callers treat as
		// nothing to add.
		if (bdType == null)
			return refNodes;
		Iterator<IDataEntityProperty> pIterator = bdType.getFields().values().iterator();
		while (pIterator.hasNext()) {
			IDataEntityProperty property = pIterator.next();
			if (property instanceof EntryProp)
				continue;
			TreeNode fldNode = BuildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix,
					isDynamicText);
			boolean matched = false;
			if (fldNode != null) {
				refNodes.add(fldNode);
				matched = true;
			}
			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = BuildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp2 = (BasedataProp) property;
				MainEntityType bdType2 = (MainEntityType) bdProp2.getComplexType();
				// Each level appends the field name to the prefix, so ids spell the full reference
				// path.
				String prefix2 = prefix + '.' + property.getName();
				List<TreeNode> refNodes2 = BuildBDFldRefPropNodes(bdType2, matchedProperty, matchedClassType, fldNode,
						prefix2, isDynamicText);
				if (refNodes2.size() > 0) {
					refNodes.addAll(refNodes2);
					if (!matched)
						refNodes.add(fldNode);
				}
			}
		}

		return refNodes;
	}

	/**
	 * Adds the primary-key node, and for entries also the seq node, each only if it passes the
	 * match filters. Head keys use a blank prefix; entry keys use the entity name, not the extend
	 * name, as prefix. Captions come from localized patterns filled with the entity's display name
	 * and replace the property's own caption.
	 */
	private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		if (entityType instanceof MainEntityType) {
			TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(),
					parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "BillFieldEntityHelper_4", "mpscmm-msplan-business"), //$NON-NLS-N$
						entityType.getDisplayName().getLocaleValue()));
				entityFldNodes.add(idNode);
			}
		} else {
			TreeNode idNode = BuildFldTreeNode(entityType.getPrimaryKey(), parameter.getMatchedProperty(),
					parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
			if (idNode != null) {
				idNode.setText(String.format(ResManager.loadKDString("%s.内码", "BillFieldEntityHelper_4", "mpscmm-msplan-business"), //$NON-NLS-N$
						entityType.getDisplayName().getLocaleValue()));
				entityFldNodes.add(idNode);
			}

			// Head entities get no sequence node; entries get one only when they declare a "seq"
			// property.
			IDataEntityProperty seqProp = entityType.getProperty("seq");
			if (seqProp != null) {
				TreeNode seqNode = BuildFldTreeNode(seqProp, parameter.getMatchedProperty(),
						parameter.getMatchedClassType(), entityNode, entityType.getName(), parameter.isDynamicText());
				if (seqNode != null) {
					seqNode.setText(String.format(
							ResManager.loadKDString("%s.序号", "BillFieldEntityHelper_5", "mpscmm-msplan-business"), //$NON-NLS-N$
							entityType.getDisplayName().getLocaleValue()));
					entityFldNodes.add(seqNode);
				}
			}
		}
	}

	/**
	 * Resolves a dotted path into an ordered map from path segment to property, following an entry
	 * and at most two basedata hops. An unknown first segment maps the whole path to null, and
	 * later unresolved segments are left out. Keys are segment names, so a repeated segment
	 * overwrites the earlier value. Example: if "entryentity" resolves to an EntryProp and
	 * "material" to a BasedataProp, "entryentity.material.number" yields those three segments in
	 * order.
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<String, IDataEntityProperty>();
		// The entity's own name or "billhead" stands for the entity itself and resolves to its
		// primary key.
		if (mainType.getName().equalsIgnoreCase(fullPropName) || "billhead".equalsIgnoreCase(fullPropName)) {
			props.put(fullPropName, mainType.getPrimaryKey());
			return props;
		}
		IDataEntityProperty prop = null;
		String[] keys = fullPropName.split("\\.");
		List<String> unknowKeys = new ArrayList<String>(16);
		boolean flag = false;
		String key1 = null;
		int index = 0;
		// The first segment that differs from the entity's extend name becomes key1 and its
		// position is kept in index, so a leading extend-name segment is skipped.
		for (int i = 0; i < keys.length; i++) {
			unknowKeys.add(keys[i]);
			if (!flag) {
				if (!keys[i].equals(mainType.getExtendName())) {
					key1 = keys[i];
					index = i;
					flag = true;
				}
			}
		}
		int nextKeyIndex = index + 1;
		// key1 is the last segment: one lookup, storing null when it is not found. Together with
		// the branch below, this ensures the map always has at least one entry.
		if (keys.length == nextKeyIndex) {
			prop = mainType.findProperty(key1);
			if (prop != null) {
				props.put(key1, prop);
			} else {
				props.put(key1, null);
			}
			unknowKeys.clear();
		} else if (keys.length > 1) {
			// An unresolvable first segment maps the whole path to null and ends resolution.
			prop = mainType.findProperty(key1);
			if (prop == null) {
				props.put(fullPropName, null);
				unknowKeys.clear();
			} else {
				props.put(key1, prop);
				unknowKeys.remove(0);

				String key2 = keys[nextKeyIndex];
				// For an entry, the next segment is looked up on the main type directly, then as
				// "entry.field". The index advances even if both lookups fail, in which case prop
				// is null and resolution stops.
				if (prop instanceof EntryProp) {
					prop = mainType.findProperty(key2);
					if (prop == null) {
						prop = mainType.findProperty(key1 + "." + key2);
					}
					nextKeyIndex++;
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}
				}
				// A basedata property, whether key1 itself or the entry field, is followed into
				// its referenced type for one more segment, and possibly a second below.
				if (prop instanceof BasedataProp && (keys.length > nextKeyIndex)) {
					key2 = keys[nextKeyIndex];
					nextKeyIndex++;
					BasedataProp bdProp1 = (BasedataProp) prop;
					MainEntityType baseEntityType1 = (MainEntityType) bdProp1.getComplexType();
					// The referenced type's primary key is matched by name first; other names go
					// through findProperty.
					if (baseEntityType1.getPrimaryKey().getName().equals(key2)) {
						prop = baseEntityType1.getPrimaryKey();
					} else {
						prop = baseEntityType1.findProperty(key2);
					}
					if (prop != null) {
						props.put(key2, prop);
						unknowKeys.remove(0);
					}

					if (prop instanceof BasedataProp && (keys.length > nextKeyIndex)) {
						String key3 = keys[nextKeyIndex];
						nextKeyIndex++;
						BasedataProp bdProp2 = (BasedataProp) prop;
						MainEntityType baseEntityType2 = (MainEntityType) bdProp2.getComplexType();
						if (baseEntityType2.getPrimaryKey().getName().equals(key3)) {
							prop = baseEntityType2.getPrimaryKey();
						} else {
							prop = baseEntityType2.findProperty(key3);
						}
						if (prop != null) {
							props.put(key3, prop);
							unknowKeys.remove(0);
						}
					}
				}
			}
		}

		return props;
	}

	/**
	 * Builds a dotted caption from findPropertys. The head caption is prepended when the first
	 * resolved property belongs to the main entity. Each segment then shows its display name, or
	 * the raw segment when it is unresolved, not a DynamicProperty, or has no display name.
	 * Example: head field "billno" gives the head caption followed by its display name.
	 */
	public static String buildPropFullCaption(EntityType mainType, String fullPropName) {
		List<String> captions = new ArrayList<String>();
		Map<String, IDataEntityProperty> props = findPropertys(mainType, fullPropName);
		// findPropertys always returns at least one entry, so reading the first entry here does
		// not fail.
		IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
		IDataEntityType parentType = null;
		// An entry property is judged by its item type, any other property by its parent type;
		// only a MainEntityType adds the head caption.
		if (firstProp != null) {
			if (firstProp instanceof EntryProp) {
				parentType = ((EntryProp) firstProp).getItemType();
			} else {
				parentType = firstProp.getParent();
			}
			if (parentType instanceof MainEntityType) {
				captions.add(ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business")); //$NON-NLS-N$
			}
		}
		for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
			if (item.getValue() == null) {
				captions.add(item.getKey());
				continue;
			}
			IDataEntityProperty property = item.getValue();
			if (property instanceof DynamicProperty) {
				LocaleString displayCaption = ((DynamicProperty) property).getDisplayName();
				captions.add(displayCaption == null ? item.getKey() : displayCaption.toString());
			} else {
				captions.add(item.getKey());
			}
		}
		return StringUtils.join(captions.toArray(), ".");
	}

	/**
	 * Maps a property to a field type name through the first instanceof branch it satisfies,
	 * returning null when none applies. Because the first match wins, a property class that
	 * extends another listed class gets the name of whichever branch comes first, so new branches
	 * must be placed with that order in mind.
	 */
	public static String getMetaDataFieldType(DynamicProperty dynamicProperty) {
		String typeName = null;
		if (dynamicProperty instanceof TimeProp) {
			typeName = EntityFieldTypeEnum.getName(TimeProp.class);
		} else if (dynamicProperty instanceof LargeTextProp) {
			typeName = EntityFieldTypeEnum.getName(LargeTextProp.class);
		} else if (dynamicProperty instanceof MuliLangTextProp) {
			typeName = EntityFieldTypeEnum.getName(MuliLangTextProp.class);
		} else if (dynamicProperty instanceof TextAreaProp) {
			typeName = EntityFieldTypeEnum.getName(TextAreaProp.class);
		} else if (dynamicProperty instanceof TextProp) {
			typeName = EntityFieldTypeEnum.getName(TextProp.class);
		} else if (dynamicProperty instanceof BigIntProp) {
			typeName = EntityFieldTypeEnum.getName(BigIntProp.class);
		} else if (dynamicProperty instanceof IntegerProp) {
			typeName = EntityFieldTypeEnum.getName(IntegerProp.class);
		} else if (dynamicProperty instanceof PriceProp) {

			typeName = EntityFieldTypeEnum.getName(PriceProp.class);
		} else if (dynamicProperty instanceof DateTimeProp) {

			typeName = EntityFieldTypeEnum.getName(DateTimeProp.class);
		} else if (dynamicProperty instanceof QtyProp) {

			typeName = EntityFieldTypeEnum.getName(QtyProp.class);
		} else if (dynamicProperty instanceof BooleanProp) {

			typeName = EntityFieldTypeEnum.getName(BooleanProp.class);
		} else if (dynamicProperty instanceof CreaterProp) {

			typeName = EntityFieldTypeEnum.getName(CreaterProp.class);
		} else if (dynamicProperty instanceof ModifierProp) {

			typeName = EntityFieldTypeEnum.getName(ModifierProp.class);
		} else if (dynamicProperty instanceof OrgProp) {

			typeName = EntityFieldTypeEnum.getName(OrgProp.class);
		} else if (dynamicProperty instanceof MainOrgProp) {

			typeName = EntityFieldTypeEnum.getName(MainOrgProp.class);
		} else if (dynamicProperty instanceof MaterielProp) {

			typeName = EntityFieldTypeEnum.getName(MaterielProp.class);
		} else if (dynamicProperty instanceof GroupProp) {

			typeName = EntityFieldTypeEnum.getName(GroupProp.class);
		} else if (dynamicProperty instanceof FlexProp) {

			typeName = EntityFieldTypeEnum.getName(FlexProp.class);
		} else if (dynamicProperty instanceof UserProp) {

			typeName = EntityFieldTypeEnum.getName(UserProp.class);
		} else if (dynamicProperty instanceof BasedataProp) {

			typeName = EntityFieldTypeEnum.getName(BasedataProp.class);
		} else if (dynamicProperty instanceof ItemClassTypeProp) {

			typeName = EntityFieldTypeEnum.getName(ItemClassTypeProp.class);
		} else if (dynamicProperty instanceof ComboProp) {

			typeName = EntityFieldTypeEnum.getName(ComboProp.class);
		}
		return typeName;
	}
	
	/**
	 * Reads the value of a field named "appId" declared exactly two superclasses above the model's
	 * runtime class. Returns "" when no such field is declared there or the read throws
	 * IllegalArgumentException, and "mrp" when access is refused. setAccessible is not called, so
	 * a non-public field takes that IllegalAccessException path.
	 */
	@SuppressWarnings("unchecked")
	public static String getSourceAppType(BillModel model) {
		Class<? extends AbstractFormDataModel> mClass = model.getClass();
		Field[] fields = mClass.getSuperclass().getSuperclass().getDeclaredFields();
		Field appField = null;
		String appType = "";
		for(Field field: fields) {
			if("appId".equals(field.getName())) {
				appField = field;
				break;
			}
		}
		if(appField == null) {
			return appType;
		}else {
			try {
				appType = (String) appField.get(model);
			} catch (IllegalArgumentException e) {
				return appType;
			} catch (IllegalAccessException e) {
				return "mrp";
			}
			return appType;
		}
	}

	/**
	 * Field-tree builder with two optional filters: isFilterDate keeps only date and datetime
	 * fields, and isFilterBaseData keeps only basedata and multi-basedata fields. Without the
	 * basedata filter, every basedata field is expanded into its referenced fields, matched or
	 * not.
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter, boolean isFilterDate,
			boolean isFilterBaseData) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		MainEntityType mainType = parameter.getMainType();

		HashSet<String> selectedEntity = new HashSet<String>();
		selectedEntity.addAll(parameter.getSelectedEntity());
		if (selectedEntity.size() == 0) {
			selectedEntity = new HashSet<String>();
			for (String entityKey : mainType.getAllEntities().keySet()) {
				selectedEntity.add(entityKey);
			}
		}

		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			if (selectedEntity.contains(entry.getKey()) || !(entityType instanceof LinkEntryType)) {
				String entityNodeId = entityType.getName();
				String entityNodeName = "";
				boolean isHead = false;
				if (entityType instanceof MainEntityType) {
					entityNodeName = ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business"); //$NON-NLS-N$
					entityNodeId = "billhead";
					isHead = true;
				} else {
					if (entityType.getDisplayName() != null) {
						entityNodeName = entityType.getDisplayName().toString();
					}
				}
				TreeNode entityNode = new TreeNode(mainType.getName(), entityNodeId, entityNodeName);
				entityNode.setIsOpened(true);
				List<TreeNode> entityFldNodes = new ArrayList<TreeNode>();
				Iterator<IDataEntityProperty> pIterator = entityType.getFields().values().iterator();
				while (pIterator.hasNext()) {
					IDataEntityProperty property = pIterator.next();
					
					if(isFilterDate) {
						boolean isDateType = (property instanceof DateTimeProp) || (property instanceof DateProp);
						if(!isDateType) {
							continue;
						}
					}
					boolean isBaseDataType = (property instanceof BasedataProp) || (property instanceof MulBasedataProp);
					if(isFilterBaseData && !isBaseDataType) {
						continue;
					}
					
					boolean matched = false;
					// Unlike the other builders, the physical-field option here only skips id and
					// seq fields that have a blank alias; other alias-less fields stay.
					if (parameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias())
							&& ("id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName()))) {
						continue;
					}
					TreeNode fldNode = null;
					if (isHead) {
						fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), entityNode, "", parameter.isDynamicText());
					} else {
						fldNode = BuildFldTreeNode(property, parameter.getMatchedProperty(),
								parameter.getMatchedClassType(), entityNode, entityType.getExtendName(),
								parameter.isDynamicText());
					}
					if (fldNode != null) {
						entityFldNodes.add(fldNode);
						matched = true;
					}
					
					// With the basedata filter on, every remaining field is basedata, so this
					// condition fails and only the fields themselves are listed, with no
					// expansion.
					if(!isFilterBaseData || !isBaseDataType) {
						
						//时间类型的无需过滤、其他类型过滤含基础资料类型
						if (property instanceof BasedataProp) {
							if (fldNode == null) {
								fldNode = BuildFldTreeNode(property, null, null, entityNode, "",
										parameter.isDynamicText());
							}
							BasedataProp bdProp = (BasedataProp) property;
							MainEntityType bdType = (MainEntityType) bdProp.getComplexType();
							String prefix = property.getName();
							if (!isHead) {
								prefix = entityType.getExtendName() + "." + property.getName();
							}
							List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, parameter.getMatchedProperty(),
									parameter.getMatchedClassType(), fldNode, prefix, parameter.isDynamicText());
							//时间类型的不需要基础资料的内码
							if(!isFilterDate && fldNode != null) {
								// Inserts a "<prefix>.id" node first among the referenced nodes,
								// as a child of the basedata node. Because it is always added,
								// every expanded field in this mode has children, and its own node
								// is listed even when unmatched. Example: head field "material"
								// gets child "material.id".
								TreeNode idNode = new TreeNode(fldNode.getId(), prefix + ".id", ResManager.loadKDString("内码", "BillFieldEntityHelper_3", "mpscmm-msplan-business"));
								refNodes.add(0, idNode);
							}
							if (refNodes.size() > 0) {
								entityFldNodes.addAll(refNodes);
								if (!matched)
									entityFldNodes.add(fldNode);
							}
						}
					}
				}
				if (entityFldNodes.size() > 0) {
					nodes.add(entityNode);
					nodes.addAll(entityFldNodes);
				}
			}
		}
		return nodes;
	}
	
	
    /**
     * Collects must-input fields keyed by their absolute dotted name. Must-input status comes from
     * the bill-type control infos, fetched with the entity name as both arguments and looked up by
     * field name. For the bomexpand models, boolean fields bypass that lookup and count only when
     * their default value is true.
     */
    public static Map<String, IDataEntityProperty> getMustInputFields(MainEntityType mainEntityType) {
        Map<String, IDataEntityProperty> mustInputFieldsMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> fieldsMap = mainEntityType.getAllFields();
        String appNumber = mainEntityType.getName();
        Map<String, BillTypeControlInfo> ctlInfos = BillTypeDifferentialHelper.getFullControlInfos(appNumber, appNumber);
        for (Map.Entry<String, IDataEntityProperty> entryField : fieldsMap.entrySet()) {
            IDataEntityProperty property = entryField.getValue();
            //处理bomexpand常规单据有默认值的必录字段
            if (("mrp_bomexpand_model_inh".equals(appNumber) || "mrp_bomexpand_model".equals(appNumber)) && property instanceof BooleanProp) {
                BooleanProp booleanProp = (BooleanProp) property;
                Boolean flag = (Boolean) booleanProp.getDefValue();
                if (flag) {
                    String absoluteName = getAbsolutePropertyName(property);
                    mustInputFieldsMap.put(absoluteName, property);
                }
                continue;
            }
            // Control infos are looked up by the plain field name, so same-named fields in
            // different entries share one setting, while result keys stay distinct through their
            // absolute names.
            if (ctlInfos.get(property.getName()) != null && ctlInfos.get(property.getName()).isMustInput()) {
                String absoluteName = getAbsolutePropertyName(property);
                mustInputFieldsMap.put(absoluteName, property);
            }
        }
        return mustInputFieldsMap;
    }
    
    /**
     * Builds the path from the outermost entry down to the field: names are pushed while climbing
     * EntryType parents, then popped in reverse. Example: "qty" in entry "subentry" nested in
     * entry "entry" gives "entry.subentry.qty". A head field gives its bare name, and null gives
     * "".
     */
    public static String getAbsolutePropertyName(IDataEntityProperty property) {
        StringBuilder fieldName = new StringBuilder();
        Stack<String> stack = new Stack<>();
        if (property != null) {
            stack.push(property.getName());
            //如果父类是分录子类型，则前缀
            if (property.getParent() != null && property.getParent() instanceof EntryType) {
                EntryType parent = (EntryType) property.getParent();
                stack.push(parent.getName());
                //分录可能嵌套
                while (parent.getParent() != null && parent.getParent() instanceof EntryType) {
                    parent = (EntryType) parent.getParent();
                    stack.push(parent.getName());
                }
            }
        }
        while (!stack.isEmpty()) {
            fieldName.append(stack.pop()).append('.');
        }
        // Drops the trailing dot left by the loop.
        if (fieldName.length() > 0) {
            return fieldName.substring(0, fieldName.length() - 1);
        }
        return fieldName.toString();
    }


    /**
     * Caption of the field prefixed by only its immediate entry's display name, or by the head
     * caption for non-entry fields; nested entries are not walked. A null display name is appended
     * as the text "null" by StringBuilder.
     */
    public static String getAbsoluteDisplayPropertyName(IDataEntityProperty property) {
        StringBuilder disPlayName = new StringBuilder();
        if (property.getParent() != null && property.getParent() instanceof EntryType) {
        	disPlayName.append(property.getParent().getDisplayName()).append('.');
        } else {
        	disPlayName.append(ResManager.loadKDString("单据头", "BillFieldEntityHelper_0", "mpscmm-msplan-business")).append('.'); //$NON-NLS-N$
        }
        disPlayName.append(property.getDisplayName());
        return disPlayName.toString();
    }
    
    /**
     * Template model identifiers that isAllMsplanModel compares both with the objects' "id" values
     * and with parent numbers in metadata.
     */
    public static String[] modelId = {"mrp_demandbill_model", "mrp_supply_model", "mrp_bomexpand_model"};
    
    /**
     * True when every non-null object either has one of the modelId values as its "id" or is
     * registered in bos_entitymeta with one of them as parent number. Numbers of the other objects
     * are collected, those returned by the query are removed, and anything left makes the result
     * false. No objects, or only nulls, give true without a query.
     */
    public static boolean isAllMsplanModel(DynamicObject... type) {
        Set<String> parentSet = Arrays.stream(modelId).collect(Collectors.toSet());
        Set<String> entityNumber = new HashSet<>(2);
        for (DynamicObject mainEntityType  : type) {
            if (mainEntityType != null && !parentSet.contains(mainEntityType.getString("id"))) {
                entityNumber.add(mainEntityType.getString("number"));
            }
        }
        if (!entityNumber.isEmpty()) {
            QFilter parentFilter = new QFilter("parentid.number", "in",modelId);
            QFilter entityFilter = new QFilter("number", "in", entityNumber);
            // try-with-resources closes the DataSet once it has been read.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(BillFieldEntityHelper.class.getName(), "bos_entitymeta",
                    "number", new QFilter[]{parentFilter, entityFilter}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    entityNumber.remove(row.getString("number"));
                }
            }
        }
        return entityNumber.isEmpty();
    }
    
    /**
     * True as soon as any object's "id" equals the report template id. Otherwise it is true when
     * at least one collected number exists in bos_entitymeta with an inherit path matching the
     * pattern below. Unlike isAllMsplanModel this is an any-match test, and no objects or only
     * nulls give false.
     */
    public static boolean isReportExtModel(DynamicObject... type) {
    	String reportModelId = "msplan_reportfield_tpl";
    	
        Set<String> entityNumber = new HashSet<>(2);
        for (DynamicObject mainEntityType  : type) {
            if (mainEntityType != null) {
                if (reportModelId.equals(mainEntityType.getString("id"))) {
                	return true;
                }else {
                    entityNumber.add(mainEntityType.getString("number"));
                }
            }
        }
        if (!entityNumber.isEmpty()) {
            //报表单据
            QFilter parentFilter = new QFilter("inheritpath", "like", "%3H565I47ZN/P%");
            QFilter entityFilter = new QFilter("number", "in", entityNumber);
            return QueryServiceHelper.exists("bos_entitymeta", new QFilter[]{parentFilter, entityFilter});
        }else {
        	return false;
        }
    }
	
}

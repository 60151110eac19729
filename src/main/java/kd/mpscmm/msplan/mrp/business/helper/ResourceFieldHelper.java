/*
 * Builds the function catalog and field tree used by a formula editor. The common functions are
 * narrowed to a caller-supplied set of ids. Custom functions for organization lookups and date
 * differences are appended when their ids are requested, and the catalog is serialized to XML.
 * Each custom function gets a signature, id, group, sequence, long return type and a four-line
 * localized description. buildCalTreeNodes arranges a flat list of field nodes into a tree under a
 * root node for the main entity.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;

public class ResourceFieldHelper {

    public static String getFuncsXML(String[] supportMethod) {
        // The requested ids go into a set for lookups, so duplicate ids in supportMethod have no
        // effect.
        Set<String> functionSet = new HashSet<>(Arrays.asList(supportMethod));
        FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
        // Entries are removed through the iterator, not the list, which avoids a
        // ConcurrentModificationException while dropping every common function whose id was not
        // requested.
        Iterator<FunctionType> functionTypeIterator = functionTypes.getFunctionTypes().iterator();
        while (functionTypeIterator.hasNext()) {
            FunctionType function = functionTypeIterator.next();
            String functionId = function.getId();
            if (functionSet.contains(functionId)) continue;
            else functionTypeIterator.remove();


        }
        // The custom functions are appended after the filter loop, so the filter never removes
        // them. Each one is added only if its own id is in the set, in this order: GetRelationOrg,
        // GetInwareOrgByOrg, GetPurChaseOrgByOrg, DATEDIFF.
        addRelationOrgCustomMethod(functionTypes, functionSet);
        addRelationProductOrgCustomMethod(functionTypes, functionSet);
        addDateDiffCustomMethod(functionTypes, functionSet);
        return FunctionTypes.serializeToXML(functionTypes);
    }

    /**
     * Adds only GetRelationOrg and DATEDIFF. The two production-org functions that getFuncsXML
     * adds are not added here, even if their ids are in the set.
     */
    public static void addCustomMethods(FunctionTypes functionTypes, Set<String> functionSet) {
        addRelationOrgCustomMethod(functionTypes, functionSet);
        addDateDiffCustomMethod(functionTypes, functionSet);
    }

    public static void addRelationOrgCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
        // The id is the value matched against the requested set, while the def string is the call
        // signature shown with the function. Group Common with seq 1 places it ahead of the
        // production-org functions, which use seq 2 and 3 in the same group.
        if (functionSet.contains("GetRelationOrg")) {
            FunctionType customType = new FunctionType();
            customType.setDef("GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)");
            customType.setId("GetRelationOrg");
            customType.setGroupId("Common");
            customType.setSeq(1);

            StringBuilder desc = new StringBuilder();
            // Each description line is loaded through ResManager by resource key and project name,
            // so the text follows the user's language. The lines are joined with newline
            // characters into one description.
            desc.append(ResManager.loadKDString("1.函数描述：获取受源组织委托的目标组织；", "ResourceFieldHelper_1", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("2.函数格式：GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)；", "ResourceFieldHelper_2", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("3.函数参数：ownerid, 货主; entryrecorgid, 收货组织; entryreqorgid， 需求组织；", "ResourceFieldHelper_3", "mpscmm-msplan-business")).append('\n');
            // As the example text states, an argument of 0 marks an empty parameter, and any other
            // argument is a field key.
            desc.append(ResManager.loadKDString("4.举例：GetRelationOrg(0,  billentry.entryrecorg ,  billentry.entryreqorg ), 0代表参数值为空，其他则是字段标识；", "ResourceFieldHelper_4", "mpscmm-msplan-business")).append('\n');

            customType.setDesc(new LocaleString(desc.toString()));
            customType.setReturnType("long");
            customType.setName(new LocaleString(ResManager.loadKDString("采购组织委托的收货组织", "ResourceFieldHelper_0", "mpscmm-msplan-business")));
            functionTypes.getFunctionTypes().add(customType);
        }
    }
    public static void addDateDiffCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
        // DATEDIFF returns the source date minus the destination date in seconds. In the example,
        // 5*60*60*24 = 432000 seconds, so the expression tests whether the source date is more
        // than five days after the destination date.
        if (functionSet.contains("DATEDIFF")) {
            FunctionType customType = new FunctionType();
            customType.setDef("DATEDIFF(sourcedate, destdate)");
            customType.setId("DATEDIFF");
            // Unlike the organization functions, this one sits in the DateTime group, with seq 10.
            customType.setGroupId("DateTime");
            customType.setSeq(10);

            StringBuilder desc = new StringBuilder();
            desc.append(ResManager.loadKDString("1.函数描述：获取两个日期相减后的值（返回值以秒为单位）；", "ResourceFieldHelper_5", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("2.函数格式：DATEDIFF(sourcedate, destdate)；", "ResourceFieldHelper_6", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("3.函数参数：sourcedate, 源日期；destdate, 目标日期；", "ResourceFieldHelper_7", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("4.举例：DATEDIFF(sourcedate, destdate) > 5*60*60*24, 代表源日期 - 目标日期是否大于5天；", "ResourceFieldHelper_8", "mpscmm-msplan-business")).append('\n');

            customType.setDesc(new LocaleString(desc.toString()));
            customType.setReturnType("long");
            customType.setName(new LocaleString(ResManager.loadKDString("日期比较", "ResourceFieldHelper_9", "mpscmm-msplan-business")));
            functionTypes.getFunctionTypes().add(customType);
        }
    }

    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // The root node has an empty string as its id and uses the main entity's name and display
        // name. The second pass re-points orphaned field nodes at this id.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // The first pass indexes every field node by id, so a parent can be found even when it
        // comes after its child in the list.
        Iterator nodeIterator = fldNodes.iterator();

        TreeNode parentNode;
        while (nodeIterator.hasNext()) {
            parentNode = (TreeNode) nodeIterator.next();
            nodeMap.put(parentNode.getId(), parentNode);
        }
        nodeIterator = fldNodes.iterator();

        // 找不到父节点的字段节点挂到单据根节点下
        while (nodeIterator.hasNext()) {
            // The second pass hangs each node under its parent. A node whose parentid matches no
            // listed node, for example a top-level field, is moved under the root with its
            // parentid reset, so every field node ends up in the tree.
            TreeNode node = (TreeNode) nodeIterator.next();
            parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }

        return billNode;
    }

    /**
     * 获取组织委托的库存组织，委托的采购组织
     */
    public static void addRelationProductOrgCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
        // The two checks are independent, so either, both or neither production-org function may
        // be added. Each takes one org id and returns a long.
        if (functionSet.contains("GetInwareOrgByOrg")) {
            FunctionType customType = new FunctionType();
            customType.setDef("GetInwareOrgByOrg(orgId)");
            customType.setId("GetInwareOrgByOrg");
            customType.setGroupId("Common");
            customType.setSeq(2);

            StringBuilder desc = new StringBuilder();
            desc.append(ResManager.loadKDString("1.函数描述：根据生产组织找到对应的库存组织", "ResourceFieldHelper_10", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("2.函数格式：GetInwareOrgByOrg(orgId)；", "ResourceFieldHelper_11", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("3.函数参数：orgId 生产组织；", "ResourceFieldHelper_12", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("4.GetInwareOrgByOrg(orgId) 返回匹配的库存组织；", "ResourceFieldHelper_13", "mpscmm-msplan-business")).append('\n');

            customType.setDesc(new LocaleString(desc.toString()));
            customType.setReturnType("long");
            customType.setName(new LocaleString(ResManager.loadKDString("生产组织委托的库存组织", "ResourceFieldHelper_14", "mpscmm-msplan-business")));
            functionTypes.getFunctionTypes().add(customType);
        }

        // The id casing, GetPurChaseOrgByOrg, must match the requested id exactly, because the set
        // lookup is case-sensitive.
        if (functionSet.contains("GetPurChaseOrgByOrg")) {
            FunctionType customType = new FunctionType();
            customType.setDef("GetPurChaseOrgByOrg(orgId)");
            customType.setId("GetPurChaseOrgByOrg");
            customType.setGroupId("Common");
            customType.setSeq(3);

            StringBuilder desc = new StringBuilder();
            desc.append(ResManager.loadKDString("1.函数描述：根据生产组织找到对应的采购组织", "ResourceFieldHelper_15", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("2.函数格式：GetPurChaseOrgByOrg(orgId)；", "ResourceFieldHelper_16", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("3.函数参数：orgId 生产组织；", "ResourceFieldHelper_17", "mpscmm-msplan-business")).append('\n');
            desc.append(ResManager.loadKDString("4.GetPurChaseOrgByOrg(orgId) 返回匹配的采购组织；", "ResourceFieldHelper_18", "mpscmm-msplan-business")).append('\n');

            customType.setDesc(new LocaleString(desc.toString()));
            customType.setReturnType("long");
            customType.setName(new LocaleString(ResManager.loadKDString("生产组织委托的采购组织", "ResourceFieldHelper_19", "mpscmm-msplan-business")));
            functionTypes.getFunctionTypes().add(customType);
        }

    }



}

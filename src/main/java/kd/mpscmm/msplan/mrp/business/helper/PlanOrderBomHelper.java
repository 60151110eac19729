/*
 * Matches a manufacturing BOM to a plan order and expands it into the order's material entry rows
 * and co-product rows. getBOMAndBOMExpansion builds a filter from the order's configured code and
 * auxiliary property, asks getBom for a BOM valid in the supply organization on the expansion
 * date, then reloads the full BOM and passes it to PlanOrderHelper to explode its child entries.
 * createCopEntry copies the co-products valid on that date. createNewEntry batch-loads material,
 * plan and manufacturing data, resolves supply info per entry through PlanScopeHelper, and has
 * setMaterialEntry build one row per child entry. The date and quantity maps handed to the
 * explosion are read again in setMaterialEntry, keyed by BOM entry id; with no material or no BOM
 * the order comes back untouched.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Stateless helper whose methods are all static; the public entry point fills the passed plan
 * order in place and also returns it.
 */
public class PlanOrderBomHelper {

    /**
     * Entity key of the manufacturing BOM, used both for the match query and for the full reload
     * by id.
     */
    private static final String BOM_KEY = "pdm_mftbom";
    /**
     * Entity key passed to PlanOrderHelper.getMaterialInfos to read material plan strategy fields
     * such as the wastage formula and inter-assist type.
     */
    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";

    /**
     * 匹配BOM并展开生成物料分录与联副产品分录
     */
    public static DynamicObject getBOMAndBOMExpansion(DynamicObject planOrder) {
        // Without a material no BOM can be matched, so the order is returned as is and no entries
        // are added.
        DynamicObject material = planOrder.getDynamicObject("material");
        if (material == null) {
            return planOrder;
        }
        // The production or purchase organization drives both BOM lookup and supply resolution;
        // when it is null, getBom returns null and the order is returned unchanged.
        DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
        DynamicObject bom = null;
        DynamicObject auxpty = planOrder.getDynamicObject("auxproperty");
        Date unfoldBomDate = planOrder.getDate("unfoldbomdate");
        // A missing expansion date falls back to the current time, so BOM version and co-product
        // validity are judged against now.
        if (unfoldBomDate == null) {
            unfoldBomDate = new Date();
        }
        //构建BOM对应的辅助属性分录过滤
        QFilter qfilter = new QFilter("1", "=", "1");
        //构建BOM对应的配置特征分录过滤
        DynamicObject configuredcode = planOrder.getDynamicObject("configuredcode");
        if (configuredcode != null) {
            // When the order has a configured code, only BOMs with that same configured code are
            // candidates in every later lookup, since each later filter is combined with this one.
            QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            qfilter.and(configuredcodeqfilter);
        }
        // Without an auxiliary property the else branch matches on organization, material, date
        // and configured code alone.
        if (auxpty != null) {
            //返回是否有分录携带辅助属性
            boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, auxpty);
            //是否有额外辅助属性影响需求计划
            boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
            // The auxiliary matching below runs only when isaCarryBom is false; when it is true,
            // bom stays null and the method returns the order without entries.
            if (!isaCarryBom) {
                //(1)若物料分录中的辅助属性均不携带BOM，则通过计划产品的完整辅助属性来匹配；
                QFilter auxptyqfilter = new QFilter("auxproperty", "=", auxpty.getPkValue());
                // Matches on the order's full auxiliary property record, plus the configured code
                // condition from qfilter.
                auxptyqfilter.and(qfilter);
                bom = getBom(supplyOrg, material, unfoldBomDate, auxptyqfilter);
                //(2)若通过第一步根据完整辅助属性无法匹配到BOM，且需求计划内包括携带BOM的辅助属性则通过携带BOM的辅助属性匹配。
                if (bom == null) {//获取物料分录中携带BOM的辅助属性值 返回集合
                    // Keys of the material's auxiliary entries that carry a BOM; only these keys
                    // may narrow the second, partial match.
                    List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
                    //过滤条件
                    QFilter carryBomAuxptyqfilter = null;
                    //遍历计划产品辅助属性信息
                    if (auxpty != null && isAffectPlan) {
                        //获取计划产品辅助属性对象
                        String json = auxpty.getString("value");
                        // The auxiliary property value is stored as a JSON object text; each key
                        // and value pair is matched separately against the BOM's stored JSON text.
                        Map<?, ?> values = JSON.parseObject(json, Map.class);
                        for (Map.Entry<?, ?> entry : values.entrySet()) {
                            Object key = entry.getKey();
                            //存在于key值中，才能查询辅助属性不同的BOM
                            if (!auxptyEntryMust.contains(key)) {
                                // Keys that do not carry a BOM are ignored, so BOMs that differ
                                // from the order on those keys can still match.
                                continue;
                            }
                            StringBuilder str = new StringBuilder();
                            // Builds a LIKE pattern over the JSON text: key k with string value v
                            // gives %"k":"v"%, and with number 5 gives %"k":5%.
                            str.append("%\"").append(key).append("\":");
                            Object val = entry.getValue();
                            if (val instanceof String) {
                                str.append("\"").append(val).append("\"%");
                            } else if (val instanceof Integer || val instanceof Long) {
                                str.append(val).append("%");
                            }
                            // Each qualifying key adds one LIKE condition on the BOM's auxiliary
                            // property text.
                            QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
                            // The first condition starts the chain and later ones are ANDed, so a
                            // BOM must contain every carried key with the order's value.
                            if (carryBomAuxptyqfilter == null) {
                                carryBomAuxptyqfilter = auxpropertyqfilter;
                            } else {
                                carryBomAuxptyqfilter.and(auxpropertyqfilter);
                            }
                        }

                    }
                    // If no key qualified, the lookup falls back to qfilter alone, matching any
                    // auxiliary property but still honouring the configured code.
                    carryBomAuxptyqfilter = carryBomAuxptyqfilter == null ? qfilter : carryBomAuxptyqfilter.and(qfilter);
                    bom = getBom(supplyOrg, material, unfoldBomDate, carryBomAuxptyqfilter);
                }
            }

        } else {
            //计划订单无辅助属性，不匹配辅助属性
            bom = getBom(supplyOrg, material, unfoldBomDate, qfilter);
        }
        // No matching BOM means nothing to expand, so the order is returned without new entries.
        if (bom == null) {
            return planOrder;
        }
        // The start date seeds the requirement date map under the BOM id; missing, it defaults to
        // now.
        Date startDate = planOrder.getDate("startdate");
        if (startDate == null) {
            //如果开始日期为空，则需求日期取当前日期
            startDate = new Date();
        }
        // getBom returns a query row holding only id, version and ecn, so the full BOM with the
        // properties explosion needs is reloaded by id before use.
        bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"), BOM_KEY, PlanOrderHelper.selectBOMPropertites());
        planOrder.set("bom", bom);
        //bom展开
        //bom\日期
        Map<String, Date> requireDateMap = new HashMap<>();
        // The map is keyed by id text; setMaterialEntry later reads it by BOM entry id and falls
        // back to now for absent keys.
        requireDateMap.put(bom.getPkValue().toString(), startDate);
        //订单数
        BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
        //标准用量
        Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
        //需求数量
        Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
        // Explodes the BOM for the order quantity; the date and quantity maps are passed in so
        // setMaterialEntry can reuse per-entry values; a null organization is passed as id 0.
        List<DynamicObject> entrys = PlanOrderHelper.getBomChildEntryInfo(bom, planOrder, orderQty, unfoldBomDate, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                requireDateMap, standQtyMap, requireQtyMap);
        // Co-product rows come straight from the reloaded BOM's copentry collection, not from the
        // exploded child list.
        DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");

        //生成联副产品分录
        createCopEntry(copentrys, orderQty, unfoldBomDate, planOrder);
        //生成物料分录明细
        createNewEntry(bom, entrys, orderQty, requireDateMap, planOrder, standQtyMap, requireQtyMap);
        // Both steps above add rows to the order's collections without clearing them first, so
        // existing rows stay.
        return planOrder;
    }

    /**
     * Works in three passes over the exploded entries: collect ids for batch loading, pair each
     * usable entry with a new entry id and its master data, then create the rows through
     * setMaterialEntry.
     */
    private static void createNewEntry(DynamicObject bom, List<DynamicObject> bomEntrys, BigDecimal orderQty,
                                       Map<String, Date> requireDateMap, DynamicObject planOrder,
                                       Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
        DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
        List<Long> materialMftInfoIds = new ArrayList<>(bomEntrys.size());
        List<Long> materialIds = new ArrayList<>(bomEntrys.size());
        // Insertion order is kept so the final loop appends material rows in the same order as the
        // exploded BOM entries.
        Map<String, DynamicObject> bomEntryMaps = new LinkedHashMap<>();
        Map<String, DynamicObject> entrymaterialMap = new HashMap<>();
        Map<String, DynamicObject> entrymaterialInfoMap = new HashMap<>();
        Map<String, DynamicObject> interAssistTypeMap = new HashMap<>();
        // The order's manufacturing version is forwarded to the supplier resolution call.
        DynamicObject manuVersiontInfo = planOrder.getDynamicObject("manuversion");

        for (DynamicObject bomEntry : bomEntrys) {
            //物料
            Long materialId = bomEntry.getLong("entry.entrymaterialid");
            // Entries without a material id are skipped both here and in the second pass, so they
            // never get a row.
            if (materialId == null || materialId == 0L) {
                continue;
            }
            materialIds.add(materialId);
            //物料生产信息
            Long materialInfoId = bomEntry.getLong("entry.entrymaterial");
            // Manufacturing info ids are collected separately because an entry may have a material
            // but no manufacturing info.
            if (materialInfoId != null && materialInfoId != 0L) {
                materialMftInfoIds.add(materialInfoId);
            }
        }
        // Materials and manufacturing info are loaded in one call each, keyed by id, instead of
        // one lookup per entry.
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]), "bd_material");
        Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialMftInfoIds.toArray(new Long[0]), "bd_materialmftinfo");

        //物料计划策略
        Map<Object, DynamicObject> entryMaterialPlanMap = PlanOrderHelper.getMaterialInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), false);
        //物料工厂信息
        Map<Object, DynamicObject> entryMaterialMft = PlanOrderHelper.getMaterialMftInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo", getMaterialMftSelectFields());
        // One database id is reserved per exploded entry, including entries later skipped, so the
        // ids list is sized to the full input.
        long[] genLongIds = DB.genLongIds("t_mrp_planorderentry", bomEntrys.size());
        int index = 0;

        for (DynamicObject bomEntry : bomEntrys) {
            // The index advances before the skip checks so each entry position keeps its own
            // reserved id and skipped entries leave gaps.
            Long planorderentryId = genLongIds[index];
            index++;
            //物料
            Long materialId = bomEntry.getLong("entry.entrymaterialid");
            if (materialId == null || materialId == 0L) {
                continue;
            }
            DynamicObject entrymaterial = materialMap.get(materialId);
            // An entry whose material is missing from the cached load is dropped, so it gets no
            // supply info and no row.
            if (entrymaterial == null) {
                continue;
            }
            DynamicObject materialmft = entryMaterialMft.get(materialId);
            DynamicObject entrymaterialPlan = entryMaterialPlanMap.get(materialId);
            // All four maps share the generated entry id as text key, which is how the batch
            // supplier call links results back to each BOM entry.
            entrymaterialInfoMap.put(planorderentryId.toString(), materialmft);
            bomEntryMaps.put(planorderentryId.toString(), bomEntry);
            entrymaterialMap.put(planorderentryId.toString(), entrymaterial);
            //获取对应的内部协作类型
            DynamicObject interAssistType = null;
            if (entrymaterialPlan != null) {
                // The inter-assist type comes from the material plan strategy; without a strategy
                // record a null type is stored for the entry.
                interAssistType = entrymaterialPlan.getDynamicObject("inter_assist_type");
            }

            interAssistTypeMap.put(planorderentryId.toString(), interAssistType);
        }
        //批量算供需关系
        Map<String, Map<String, Long>> batchDefSupplierInfo = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(bomEntryMaps, entrymaterialMap, entrymaterialInfoMap,
                interAssistTypeMap, supplyOrg, manuVersiontInfo);
        DynamicObjectCollection entrys = planOrder.getDynamicObjectCollection("entryentity");
        // New rows are created with the existing collection's element type so they fit the order's
        // material entry schema.
        DynamicObjectType entryType = entrys.getDynamicObjectType();
        for (Map.Entry<String, DynamicObject> bomEntryEntry : bomEntryMaps.entrySet()) {
            String key = bomEntryEntry.getKey();
            DynamicObject bomEntry = bomEntryEntry.getValue();
            // The lookup uses the same generated key that was put into bomEntryMaps, tying each
            // row to its resolved supply info.
            Map<String, Long> supplyInfoMap = batchDefSupplierInfo.get(key);
            setMaterialEntry(bom, bomEntry, orderQty, requireDateMap, materialmftMap, entryMaterialPlanMap,
                    entryMaterialMft, supplyInfoMap, materialMap, entryType, planOrder, entrys, standQtyMap, requireQtyMap);
        }
    }

    /**
     * Builds one material row from a BOM entry, preferring quantities and dates stored by the
     * explosion and computing them only when absent, then appends it to entrys.
     */
    private static void setMaterialEntry(DynamicObject bom, DynamicObject bomEntry, BigDecimal orderQty, Map<String, Date> requireDateMap,
                                         Map<Object, DynamicObject> materialmftMap, Map<Object, DynamicObject> entryMaterialPlans,
                                         Map<Object, DynamicObject> entryMaterialMfts, Map<String, Long> supplyInfoMap,
                                         Map<Object, DynamicObject> materialMap, DynamicObjectType entryType, DynamicObject planOrder,
                                         DynamicObjectCollection entrys, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
        Long materialId = bomEntry.getLong("entry.entrymaterialid");
        if (materialId == null || materialId == 0L) {
            return;
        }
        // Plan and factory info are looked up by material master id; either may be null and is
        // handled below.
        DynamicObject entryMaterialPlan = entryMaterialPlans.get(materialId);
        DynamicObject entryMaterialMft = entryMaterialMfts.get(materialId);
        //BOM 配置特征
        Long entryConfiguredcodeId = bomEntry.getLong("entry.entryconfiguredcode");
        //BOM 辅助属性
        Long entryAuxpropertyId = bomEntry.getLong("entry.entryauxproperty");
        Long entryId = bomEntry.getLong("entry.id");

        //计算损耗率公式
        String wastagerateformula = "";
        if (entryMaterialPlan != null) {
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
        }
        // A blank or missing wastage formula falls back to code B before quantity calculation.
        if (StringUtils.isBlank(wastagerateformula)) {
            wastagerateformula = "B";
        }
        //领料提前期
        Integer leadtime = bomEntry.getInt("entry.entryleadtime");
        // 单位,用量，分子，分母，精度（BOM单位）
        Long entryunitId = bomEntry.getLong("entry.entryunit");
        //BOM 版本
        Long entryversionId = bomEntry.getLong("entry.entryversion");
        //BOM用量类型
        String entryqtytype = bomEntry.getString("entry.entryqtytype");
        //用量
        BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entry.entryqtynumerator");
        BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entry.entryqtydenominator");
        // Quantities round to 2 decimals unless the BOM entry unit defines its own precision.
        int precision = 2;
        if (bomEntry.get("entry.entryunit.precision") != null) {
            precision = bomEntry.getInt("entry.entryunit.precision");
        }
        // 100 divided by 100 at scale 4 gives a use ratio of 1.0000.
        BigDecimal useratio = new BigDecimal("100").divide(
                BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
        //固定损耗率
        BigDecimal entryscraprate = bomEntry.getBigDecimal("entry.entryscraprate");
        //固定损耗数量
        BigDecimal entryfixscrap = bomEntry.getBigDecimal("entry.entryfixscrap");

        //计算标准用量
        BigDecimal entrystandqty = standQtyMap.containsKey(entryId) ? standQtyMap.get(entryId) : PlanOrderHelper.calculateStandQty(precision, entryqtytype, useratio, orderQty, entryqtynumerator, entryqtydenominator);

        //替换方案
        Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
        String entryreplacestra = "";
        String entryreplacemethod = "";
        //需求数量；损耗数量=需求数量-标准用量
        BigDecimal entryrequireqty = requireQtyMap.containsKey(entryId) ? requireQtyMap.get(entryId) : PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, entrystandqty, entryscraprate, entryfixscrap);
        // Loss is the excess of required over standard quantity, for example 105 required and 100
        // standard give a loss of 5.
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        // The date map is keyed by id text; an entry with no stored date gets the current time.
        Date date = requireDateMap.get(entryId.toString());
        if (date == null) {
            date = new Date();
        }
        //第一供应类型
        String entrysupplytype = bomEntry.getString("entry.entrysupplytype");
        //BOM分录未设置第一供应组织时，取库存组织类型的生产组织
        DynamicObject mtfOrg = planOrder.getDynamicObject("proorpurorg");
        Long entrysupplyorgId = bomEntry.getLong("entry.entrysupplyorg");
        // Without a supply organization on the BOM entry, the order's organization is used, but
        // only when it is flagged as an inventory organization; otherwise it stays empty.
        if (entrysupplyorgId == null || entrysupplyorgId == 0L) {
            if (mtfOrg != null && mtfOrg.getBoolean("fisinventory")) {
                entrysupplyorgId = mtfOrg.getLong("id");
            }
        }

        //是否允许替换
        String entryisreplace = bomEntry.getString("entry.entryisreplace");
        // The flag is compared as text; for entries marked replaceable the standard, required and
        // loss quantities are all set to zero.
        if ("true".equals(entryisreplace)) {
            entryrequireqty = BigDecimal.ZERO;
            entrystandqty = BigDecimal.ZERO;
            entrylossqty = BigDecimal.ZERO;
        }
        //是否库存调拨
        boolean entryisstockallot = false;
        if (entryMaterialMft != null) {
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
        }
        //第一供货组织，供货仓库，供货库位
        Long entrysupplyorgunitid = supplyInfoMap.get("entrysupplyorg");
        Long entrywarehouseId = supplyInfoMap.get("entrywarehouse");
        Long entrylocationId = supplyInfoMap.get("entrylocation");
        //替换优先级
        int reppriority = bomEntry.getInt("entry.reppriority");
        String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
        String entryMode = "B";
        String entrytype = "A";
        //是否可跳级使用替代件
        boolean entryisjumplevel = bomEntry.getBoolean("entry.entryisjumplevel");
        //上阶物料
        DynamicObject entryparentmaterial = bom == null ? null : bom.getDynamicObject("materialid");
        DynamicObject entry = new DynamicObject(entryType);
        entry.set("entrymode", entryMode);
        entry.set("entrytype", entrytype);
        entry.set("entrymaterial_id", materialId);
        entry.set("entryversion_id", entryversionId);
        entry.set("entryunit_id", entryunitId);
        entry.set("entryqtytype", entryqtytype);
        entry.set("entryqtynumerator", entryqtynumerator);
        entry.set("entryqtydenominator", entryqtydenominator);
        entry.set("entrystandqty", entrystandqty);
        entry.set("entryrequireqty", entryrequireqty);
        entry.set("entryrequiredate", date);
        entry.set("entryfixscrap", entryfixscrap);
        entry.set("entryscraprate", entryscraprate);
        entry.set("entrylossqty", entrylossqty);
        entry.set("entrysupplytype", entrysupplytype);
        entry.set("entrysupplyorg_id", entrysupplyorgId);
        // Links the row back to its source BOM and BOM entry ids.
        entry.set("entrybomid", bom == null ? 0 : bom.getPkValue());
        entry.set("entrybomentryid", bomEntry.getLong("entry.id"));
        entry.set("entrymaterialplanid", entryMaterialPlan);
        entry.set("entryreplaceplan_id", entryreplaceplanId);
        entry.set("entryisreplace", entryisreplace);
        entry.set("entryreplacestra", entryreplacestra);
        entry.set("entryreplacemethod", entryreplacemethod);
        entry.set("entryreplacematerial", entryisreplaceplanmm);
        entry.set("entryreplacepriority", reppriority);
        entry.set("wastagerateformula", wastagerateformula);
        entry.set("entryleadtime", leadtime);
        //BOM配置特征，BOM辅助属性
        entry.set("entryconfiguredcode_id", entryConfiguredcodeId);
        entry.set("entryauxproperty_id", entryAuxpropertyId);
        entry.set("entrysupplyorgunitid_id", entrysupplyorgunitid);
        entry.set("entrywarehouse_id", entrywarehouseId);
        entry.set("entrylocation_id", entrylocationId);
        entry.set("entryisstockallot", entryisstockallot);
        entry.set("entryisjumplevel", entryisjumplevel);
        entry.set("entryparentmaterial", entryparentmaterial);
        // The row is appended to the order's material entries, not written to the database here.
        entrys.add(entry);
    }

    /**
     * 生成联产品分录
     *
     * @param bomCopentrys BOM联副产品分录
     * @param planOrder    计划订单
     */
    private static void createCopEntry(DynamicObjectCollection bomCopentrys, BigDecimal orderQty, Date unfoldBomDate,
                                       DynamicObject planOrder) {
        // copentry
        DynamicObjectCollection copentrys = planOrder.getDynamicObjectCollection("copentry");
        // Every co-product entry of the BOM is offered to setCopEntry, which decides from its
        // validity dates whether a row is added.
        for (DynamicObject bomCopentry : bomCopentrys) {
            DynamicObjectType copentryType = copentrys.getDynamicObjectType();
            setCopEntry(copentryType, bomCopentry, orderQty, unfoldBomDate, copentrys);
        }

    }

    private static void setCopEntry(DynamicObjectType copentryType, DynamicObject bomCopentry, BigDecimal orderQty,
                                    Date unfoldBomDate, DynamicObjectCollection copentrys) {
        String copentrytype = bomCopentry.getString("copentrytype");
        DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
        DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
        DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
        BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
        // 联产品数量 = 单位产出用量*订单数量
        BigDecimal copentryallqty = copentryqty.multiply(orderQty);

        DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
        Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
        Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");
        //生效或失效日期为空时不生成
        if (copentryvaliddate == null || copentryinvaliddate == null) {
            return;
        }
        //根据有效期，判断是否需要进行投产
        if (copentryvaliddate.compareTo(unfoldBomDate) <= 0 && copentryinvaliddate.compareTo(unfoldBomDate) >= 0) {
            DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");
            // The remark is stored as the plain text of the current locale rather than as a
            // multilingual value.
            String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();
            DynamicObject copentry = new DynamicObject(copentryType);
            copentry.set("copentrytype", copentrytype);
            copentry.set("copentrymaterial", copentrymaterial);
            copentry.set("copentryversion", copentryversion);
            copentry.set("copentryunit", copentryunit);
            copentry.set("copentryqty", copentryqty);
            copentry.set("copentryallqty", copentryallqty);
            copentry.set("copentryoperation", copentryoperation);
            copentry.set("copentryauxproperty", copentryauxproperty);
            copentry.set("copentryremark", copentryremark);

            copentrys.add(copentry);
        }
    }

    /**
     * 根据生产库存组织、物料、日期获取BOM
     *
     * @param supplyOrg     生产库存组织
     * @param material      物料
     * @param unfoldBomDate 展开日期
     * @param qfilter       附加过滤条件
     * @return 匹配的BOM，未匹配到返回null
     */
    private static DynamicObject getBom(DynamicObject supplyOrg, DynamicObject material, Date unfoldBomDate, QFilter qfilter) {
        // With no supply organization the base-data filters cannot be built, so no BOM is matched.
        if (supplyOrg == null) {
            return null;
        }
        //获取bom
        QFilter statusQF = new QFilter("status", "=", 'C');
        QFilter enableQF = new QFilter("enable", "=", "1");
        //获取物料
        //1、根据组织、物料获取对象
        QFilter materialQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(supplyOrg.getPkValue().toString()));
        QFilter masteridQF = new QFilter("masterid", "=", material.getLong("id"));
        DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_materialmftinfo", "id", new QFilter[]{materialQfilter, masteridQF, statusQF, enableQF});
        if (materialInfos.isEmpty()) {
            return null;
        }
        Set<Long> materialInfoIds = new HashSet<>(materialInfos.size());
        materialInfos.forEach(s -> materialInfoIds.add(s.getLong("id")));

        //获取bom
        QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter(BOM_KEY, Long.valueOf(supplyOrg.getPkValue().toString()));
        QFilter materialQF = new QFilter("material", "in", materialInfoIds);
        // Candidate BOMs must match organization visibility, one of the manufacturing info ids,
        // status, enable flag and the caller's extra filter.
        DynamicObjectCollection col = QueryServiceHelper.query(BOM_KEY, "id,version,ecn", new QFilter[]{basedataQfilter, materialQF, statusQF, enableQF, qfilter});
        if (col.isEmpty()) {
            return null;
        }
        //版本id集合
        Set<Long> verSet = new HashSet<>(col.size());
        col.forEach(s -> verSet.add(s.getLong("version")));
        // Only the version ids of the candidate BOMs are loaded, with their effective and invalid
        // dates.
        DynamicObjectCollection verCol = QueryServiceHelper.query("bd_bomversion", "id,effectdate,invaliddate", new QFilter[]{new QFilter("id", "in", verSet)});
        Date date = null;
        Long versionId = 0L;
        // Versions valid on the expansion date are kept and the one with the latest effective date
        // wins: versions effective on day 10 and day 20, both still valid on day 25, yield the day
        // 20 version.
        for (DynamicObject obj : verCol) {
            //【版本，必须满足空白版本，或版本生效日期<=当前日期<=版本失效日期】
            if (!unfoldBomDate.before(obj.getDate("effectdate")) && !unfoldBomDate.after(obj.getDate("invaliddate"))) {
                //【取最靠近当前日期的版本】
                if (date == null || date.before(obj.getDate("effectdate"))) {
                    date = obj.getDate("effectdate");
                    versionId = obj.getLong("id");
                }
            }
        }
        //版本id是0，需要从BOM中获取一条数据
        if (versionId == 0L) {
            for (DynamicObject obj : col) {
                //空白版本判断，直接返回版本为0的对象,否则返回null
                if (obj.getLong("version") == 0L) {
                    return obj;
                }
            }
        } else {
            // Several candidates can share the chosen version; the first one in query order is
            // returned.
            for (DynamicObject obj : col) {
                //非空白版本判断
                if (obj.getLong("version") == versionId) {
                    return obj;
                }
            }
        }
        return null;
    }


    /**
     * Fields read from the material factory info, including the stock transfer flag used for each
     * row.
     */
    private static String getMaterialMftSelectFields() {
        StringBuilder selectFields = new StringBuilder("id,createorg,masterid,inwarorg,inwarehouse,inwarelocation,supplyorgunitid,warehouse,location,isstockallot,invinfosrc");
        return selectFields.toString();
    }

    /**
     * Fields read from the material plan strategy; the wastage formula and inter-assist type are
     * the ones used in this class.
     */
    private static String getMaterialPlanSelectFields() {
        StringBuilder selectFields = new StringBuilder("id,createorg,masterid,wastagerateformula,yield,plangroup," +
                "materialattr,operator,plantags,wastagerate,leadtimetype,materialattr," +
                "fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime," +
                "postprocessingtime,inter_assist_type");
        return selectFields.toString();
    }


}

/*
 * Looks up planning-scope data through the platform's ORM. It finds which plan scopes an
 * organization or material belongs to, which warehouses and inbound organizations a scope holds,
 * and which supply organization, warehouse and location a material should draw from. Most lookups
 * follow one pattern: keep audited ("C") and enabled ("1") records, group the rows by creating
 * organization, and return the requested organization's group. If that group is missing, they fall
 * back to whichever group HashMap iteration yields first.
 * getBatchDefSupplierInfoConsiderInterAssist is the batch entry point: it seeds supply data from
 * BOM, production info or production version, then overrides it with plan-scope supply data found
 * through getPlanscopeBywarehouses and the set-based getSupplierInfo. The class keeps no mutable
 * state, and each DataSet is closed by try-with-resources.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.common.consts.PlanScopeInitConst;
import kd.mpscmm.common.enums.PlanScopeInitStatusEnum;

/**
 * 计划范围工具类 <br>
 *
 */
public class PlanScopeHelper {

	/**
	 * Logger used only by the batch supply method, which logs the whole supply map at each stage.
	 */
	private static final Log log = LogFactory.getLog(PlanScopeHelper.class);

	/**
	 * Entity read by the material-level lookups, using its material field and its entrymatplanscop
	 * entry fields (planscope, start_useing, supply and inbound ids).
	 */
	public static final String MSPLAN_MATPLANSCOP = "msplan_matplanscop";
	/**
	 * Entity of plan-scope warehouse rows, queried for warehouse, planscope, invorg, createorg,
	 * effectuate_type and is_ininv_whs.
	 */
	public static final String MSPLAN_PLANSCOPE_WHS = "msplan_planscope_whs";
	/**
	 * Entity of stock supply policies; its entryentity.storageorg rows feed getStocksupplyPolicy.
	 */
	public static final String MRP_STOCKSUPPLY_POLICY = "mrp_stocksupply_policy";
	/**
	 * Warehouse setup entity; getInwareOrg and getInwareHouses read its org and warehouse, but
	 * only for rows whose initstatus is B.
	 */
	public static final String IM_WAREHOUSESETUP = "im_warehousesetup";
	//生产版本
	public static final String PDM_MANUVERSION = "pdm_manuversion";

	/**
	 * 判断是否启动计划范围 msplan_planscopeinit: 启动：enableplanscope true 如果没有数据，返回false 初始化状态：
	 * 初始化:true
	 *
	 *判断是否启动了计划范围业务场景检查：
	 * 1、(PRE_INS_ID)=msplan_planscopeinit 页面中的“是否启用计划范围”字段=true
	 * 2、(PRE_INS_ID)=msplan_planscopeinit 页面中的“计划范围初始化状态”=已初始化
	 *
	 * @return
	 */
	public static boolean isEnablePlanScope() {
		// Only these two flags decide the answer; the record read is the single settings instance
		// with id PRE_INS_ID.
		String selectFields = String.join(",", "enableplanscope", "initstatus");
		QFilter[] filters = new QFilter[] { new QFilter("id", "=", PlanScopeInitConst.PRE_INS_ID) };
		// 计划范围设置表
		DynamicObject planScopeInit = QueryServiceHelper.queryOne("msplan_planscopeinit", selectFields,
				filters);

		if (planScopeInit == null) {
			return false;
		}

		// 是否启用计划范围
		boolean enablePlanScope = planScopeInit.getBoolean("enableplanscope");
		// 计划范围初始化状态
		String initStatus = planScopeInit.getString("initstatus");

		// 检查：
		// 1、(PRE_INS_ID)=msplan_planscopeinit 页面中的“是否启用计划范围”字段=true
		// 2、(PRE_INS_ID)=msplan_planscopeinit 页面中的“计划范围初始化状态”=已初始化
		return enablePlanScope && PlanScopeInitStatusEnum.INIT.getValue().equals(initStatus);
	}

	/**
	 * 根据当前组织获取计划范围
	 *
	 * @param orgId 当前组织
	 */
	public static Long getPlanScope(Long orgId) {
		// 计划范围
		Long planScopeId = 0L;
		//计划范围仓库状态-已审核
		QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
		//计划范围仓库状态-启用
		QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
		//仓库生效类型-当前
		QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
		//计划范围类型-组织内
		QFilter qFilterPlanscopeType = new QFilter("planscope.type", "=", "A");
		//计划范围组织
		QFilter qFilterorg = new QFilter("planscope.createorg", "=", orgId);
		// All five conditions are ANDed: audited, enabled, effect type A, in-organization type A,
		// and created exactly by orgId. Unlike getPlanScopes(Long), no base-data sharing is
		// applied here.
		QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterorg, qFilterEffect, qFilterPlanscopeType };

		// Row values are read by zero-based position in the select list, so index 1 is createorg
		// and index 2 is planscope. Reordering the field string changes what each getLong returns.
		try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
				"id,createorg,planscope", filters, null)) {
			//遍历结果集
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long createorgid = row.getLong(1);
				// planScopeId is overwritten on every row, so the method keeps the latest value
				// seen until a row's creator equals orgId.
				planScopeId = row.getLong(2);
				//如果创建组织id等于传入组织id的就直接返回了
				if (createorgid.equals(orgId)) {
					// Since the filter pins createorg to orgId, the first row returned ends the
					// loop with its scope.
					return planScopeId;
				}
			}
			// Reached only when no row returned early: the result is 0 for an empty DataSet,
			// otherwise the last scope read.
			return planScopeId;
		}
	}

	/**
	 * 获取计划范围
	 */
	public static List<Long> getPlanScopes(Long orgId) {
		// Collects every plan scope that has a current warehouse record visible to orgId, in query
		// order.
		List<Long> planScopeIds = new ArrayList<>();
		// 计划范围仓库状态-已审核
		QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
		// 计划范围仓库状态-启用
		QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
		// 仓库生效类型 -当前
		QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
		//计划范围类型-组织内
		QFilter qFilterPlanscopeType = new QFilter("planscope.type", "=", "A");
        // Organization matching uses the platform's base-data filter for msplan_planscope_whs, so
        // scopes shared to orgId match as well as those it created.
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterEffect, qFilterPlanscopeType };
		try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
				"id,createorg,planscope", filters, null)) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				// One element per matching warehouse row, so a scope holding three warehouses
				// appears three times in the list.
				Long planscopeid = row.getLong(2);
				planScopeIds.add(planscopeid);
			}
			// An empty list, never null, when nothing matches.
			return planScopeIds;
		}
	}

    /**
     * 获取计划范围
     * @param orgIds
     */
    public static List<Long> getPlanScopes(List<Long> orgIds) {
        List<Long> planScopeIds = new ArrayList<>();
        // 计划范围仓库状态-已审核
        QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
        // 计划范围仓库状态-启用
        QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
        // 仓库生效类型 -当前
        QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
        //计划范围类型-组织内
        QFilter qFilterPlanscopeType = new QFilter("planscope.type", "=", "A");
        // The "in" condition matches scopes created by any of the listed organizations; no
        // base-data sharing is applied.
        QFilter qFilterorg = new QFilter("planscope.createorg", "in", orgIds);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterorg, qFilterEffect, qFilterPlanscopeType};
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // Only id and planscope are selected here, so planscope sits at index 1 rather
                // than index 2.
                Long planscopeid = row.getLong(1);
                planScopeIds.add(planscopeid);
            }
            // Scopes repeat once per warehouse row, as in the single-organization overload.
            return planScopeIds;
        }
    }

    /**
     * 获取计划范围
     * @param orgIds
     * @param qFilter
     * @return
     */
    public static List<Long> getPlanScopes(List<Long> orgIds, QFilter qFilter) {
        List<Long> planScopeIds = new ArrayList<>();
        // 计划范围仓库状态-已审核
        QFilter qFilterStatus = new QFilter("planscope.status", "=", "C");
        // 计划范围仓库状态-启用
        QFilter qFilterEnable = new QFilter("planscope.enable", "=", "1");
        // 仓库生效类型 -当前
        QFilter qFilterEffect = new QFilter("effectuate_type", "=", "A");
        // Creator must be one of orgIds; the caller's condition is attached to this same filter.
        QFilter qFilterorg = new QFilter("planscope.createorg", "in", orgIds);
        if (qFilter != null) {
            // The extra condition is ANDed onto the organization filter, narrowing the same rows;
            // a null qFilter adds nothing.
            qFilterorg.and(qFilter);
        }
        // Unlike the two-argument list overload, there is no plan-scope type condition here, so
        // scopes of any type match unless qFilter supplies one.
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterorg, qFilterEffect };
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long planscopeid = row.getLong(1);
                planScopeIds.add(planscopeid);
            }
            return planScopeIds;
        }
    }

    /**
     * 根据组织，物料，获取匹配的计划范围
     *
     * @param orgIds 可用组织
     * @param materialId 物料id
     * @return
     */
    public static List<Long> getPlanScopes(List<Long> orgIds, Long materialId) {
        // Resolves scopes from the material side: headers for materialId whose entries point at
        // scopes created by one of orgIds.
        List<Long> planScopeIds = new ArrayList<>(16);
        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // Only entries flagged start_useing = 1 count. The status and enable conditions here apply
        // to the material plan-scope header, not to a warehouse record.
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");

        // 物料范围管理物料
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        // Organization is matched on the creator of the scope that each entry references, not on
        // the creator of the material header.
        QFilter qFilterorg = new QFilter("entrymatplanscop.planscope.createorg","in",orgIds);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial, qFilterorg, qFilterStartUseing};

        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,entrymatplanscop.planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                // Each entry row yields one scope id, so duplicates remain if several entries
                // reference the same scope.
                Long planScopeId = row.getLong(1);
                planScopeIds.add(planScopeId);
            }
            return planScopeIds;
        }
    }

    //根据组织，采购组织，物料信息获取物料计划范围id
    public static List<Long> getPlanScopes(Long materialId, Long orgId, Long purorgId) {
        // Returns scopes of the material's active entries, choosing the creating organization by
        // the entry's inter-assist type as built below.
        List<Long> planScopeIds = new ArrayList<>(16);
        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");
        // 物料范围管理物料
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);

        QFilter qFilterorg = new QFilter("createorg","=",orgId);
        // First branch: headers created by orgId whose entry's inter-assist type has type A.
        qFilterorg.and(new QFilter("entrymatplanscop.inter_assist_type.type","=","A"));
        QFilter qFilterpurorg = new QFilter("createorg","=",purorgId);
        // Second branch: headers created by purorgId whose entry either has a non-A inter-assist
        // type or has none at all (reference id 0).
        QFilter qFilter = new QFilter("entrymatplanscop.inter_assist_type.type","!=","A");
        qFilter.or("entrymatplanscop.inter_assist_type","=",0L);
        qFilterpurorg.and(qFilter);
        // The combined condition is (orgId AND type A) OR (purorgId AND (type not A OR none)). For
        // example, with orgId 10 and purorgId 20, an entry of type A on a header created by 20 is
        // excluded, and an entry without type under 10 is excluded too.
        qFilterorg.or(qFilterpurorg);
        // The OR group sits in the array beside the other filters, and all array elements are
        // ANDed.
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial, qFilterorg, qFilterStartUseing};

        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,entrymatplanscop.planscope", filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long planScopeId = row.getLong(1);
                planScopeIds.add(planScopeId);
            }
            return planScopeIds;
        }
    }


    //根据组织id，物料id，获取计划范围id
    public static List<Long> getPlanScopes(Long orgId, Long materialId) {
        // The cast selects the QFilter overload; a bare null would be ambiguous with
        // getPlanScopes(Long, Long, Long).
        return getPlanScopes(orgId, materialId, (QFilter) null);
    }

    //获取计划范围id，可附加服务内过滤条件
    public static List<Long> getPlanScopes(Long orgId, Long materialId, QFilter qFilterInterAssist) {
        // This initial list is replaced by the lookup below and never returned itself.
        List<Long> planScopeIds = new ArrayList<>(16);
        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // 物料范围管理物料
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        if (qFilterInterAssist != null) {
        	// The caller's condition is ANDed onto the material filter, so it can restrict entry
        	// fields such as the inter-assist type.
        	qFilterMaterial.and(qFilterInterAssist);
        }
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");
        //物料范围管理组织
        QFilter orgFilter = new QFilter("createorg", "=", orgId);

        // With createorg fixed to orgId, every row lands in the group keyed by orgId.
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial, orgFilter, qFilterStartUseing};
        // 保存该创建组织下的计划范围
        Map<Long, List<Long>> createorgplanScopeMap = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
				"id,createorg,entrymatplanscop.planscope", filters, null)) {
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long createorgid = row.getLong(1);
				Long planScopeId = row.getLong(2);
				// One list per creating organization, in row order; a scope referenced by several
				// entries repeats.
				List<Long> planScopeList = createorgplanScopeMap.computeIfAbsent(createorgid, k -> new ArrayList<>(16));
				planScopeList.add(planScopeId);
			}
		}
        // Null, not an empty list, is returned when no row matches, because the map is then empty
        // and the fallback below does not run.
        planScopeIds = createorgplanScopeMap.get(orgId);
        // 如果当前组织没有计划范围，就取另外一个组织的计划范围
        if ((planScopeIds == null || planScopeIds.isEmpty()) && createorgplanScopeMap.size() > 0) {
            // The fallback entry is the first in HashMap iteration order, which follows key hashes
            // rather than any business priority.
            Iterator<Entry<Long, List<Long>>> it = createorgplanScopeMap.entrySet().iterator();
            planScopeIds = it.next().getValue();
        }
        return planScopeIds;
    }

    //获取入库信息
    public static Map<String,Long> getInwareInfo(Long planScopeId, Long orgId,Long materialId) {
		// Returns the inbound organization, warehouse and location (keys inwarorg, inwarehouse,
		// inwarelocation) configured on the material's entry for the given plan scope.
		Map<String,Long> inwareInfo = new HashMap<>(16);
		//计划范围状态-已审核
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		//计划范围启用状态-启用
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		//物料范围管理物料
		QFilter qFilterMaterial = new QFilter("material", "=", materialId);
		QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");
		//计划范围
		QFilter qFilterPlanscope = new QFilter("entrymatplanscop.planscope", "=", planScopeId);
        // Base-data visibility for orgId admits headers created by other organizations that are
        // shared to it; these are grouped separately below.
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP, orgId);
		QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial, basedataFilter, qFilterPlanscope, qFilterStartUseing};
		//物料创建组织 <入库组织，入库仓库，入库库位>
		Map<Long, Map<String,Long>> createorgInwareInfo = new HashMap<>();
		try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
				"id,createorg,entrymatplanscop.in_storage_org,entrymatplanscop.in_storage_warehouse,entrymatplanscop.in_storage_shipping",
		                filters, null)) {
		
			while (dataset.hasNext()) {
	            Row row = dataset.next();
				Long createorgid = row.getLong(1);
				Long in_storage_org = row.getLong(2);
				Long in_storage_warehouse = row.getLong(3);
				Long in_storage_shipping = row.getLong(4);
				// One map per creating organization; a later row for the same creator overwrites
				// all three values, so the last row read wins.
				Map<String,Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
				inwareInfoMap.put("inwarorg", in_storage_org);
				inwareInfoMap.put("inwarehouse", in_storage_warehouse);
				inwareInfoMap.put("inwarelocation", in_storage_shipping);
			}
		}
		// 取当前组织的数据，没有则取其他组织的
		inwareInfo = createorgInwareInfo.get(orgId);
		// If orgId created no matching header, another creator's values are used; with no rows at
		// all the method returns null.
		if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
			Iterator<Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
			inwareInfo = it.next().getValue();
		}
		return inwareInfo;
	}

    // 供应组织，物料信息，依此判断是否获取到计划范围，再根据计划范围过滤主仓
    public static Map<String, Long> getSupplierInfo(Long orgId,Long materialId) {
        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        //物料范围管理物料
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");

        // No plan-scope filter here: every scope the material belongs to under orgId's visibility
        // is collected, and one is chosen later by warehouse membership.
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial, basedataFilter, qFilterStartUseing};
        //物料创建组织 <计划范围 <供货组织，供货仓库，供货库位>>
        Map<Long, Map<Long, Map<String, Long>>> createorgsupplierInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
				"id,createorg,entrymatplanscop.planscope,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse,entrymatplanscop.supplier_shipping",
                filters, null)) {
            // 遍历结果集，并保存键值对
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long createorgid = row.getLong(1);
				Long planscopeId = row.getLong(2);
				Long supplier_org = row.getLong(3);
				Long supplier_warehouse = row.getLong(4);
				Long supplier_shipping = row.getLong(5);
				Map<Long, Map<String, Long>> planscopeSupplierInfoMap = createorgsupplierInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
				// Grouped by creator, then by plan scope; several entries for the same creator and
				// scope collapse into the last one read.
				Map<String, Long> supplierInfoMap = planscopeSupplierInfoMap.computeIfAbsent(planscopeId, k -> new HashMap<>(16));
				// These key names are the ones getSupplierInfoMap and updateSupplyInfoPlanScope
				// read back.
				supplierInfoMap.put("entrysupplyorgunitid", supplier_org);
				supplierInfoMap.put("entrywarehouse", supplier_warehouse);
				supplierInfoMap.put("entrylocation", supplier_shipping);
			}
		}
		// 取当前组织的数据，没有则取其他组织的
		Map<Long, Map<String, Long>> planscopeSupplierInfoMap = createorgsupplierInfo.get(orgId);
		// Same creator fallback as elsewhere; the chosen group maps each candidate scope to its
		// supply values.
		if ((planscopeSupplierInfoMap == null || planscopeSupplierInfoMap.isEmpty()) && createorgsupplierInfo.size() > 0) {
			Iterator<Entry<Long, Map<Long, Map<String, Long>>>> it = createorgsupplierInfo.entrySet().iterator();
			planscopeSupplierInfoMap = it.next().getValue();
		}
        // Null means the material has no active plan-scope entry at all. An empty map, returned by
        // getSupplierInfoMap, means entries exist but none passed the warehouse check.
        if (planscopeSupplierInfoMap == null || planscopeSupplierInfoMap.isEmpty()) {
            return null;
        }
		// orgId is passed on so the warehouse lookup applies the same visibility and fallback
		// rules.
		return getSupplierInfoMap(planscopeSupplierInfoMap,orgId);
	}
    //根据主仓 班车
    private static Map<String,Long> getSupplierInfoMap(Map<Long, Map<String, Long>> planscopeSupplierInfoMap,Long orgId){
        // Picks the first candidate scope whose supplier warehouse is one of that scope's own
        // current warehouses. For example, if scope 7 offers warehouse 300 and scope 7's records
        // list warehouses 300 and 301, scope 7's supply map is returned.
        Map<String,Long> supplierInfo = new HashMap<>();
        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围状态-生效
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        //计划范围
        QFilter qFilterPlanscope = new QFilter("planscope","in",planscopeSupplierInfoMap.keySet());
        // Scopes are limited to the candidate map's keys, so only warehouses of scopes the
        // material belongs to are loaded.
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterPlanscope, qFilterEffectuate};
        //创建组织 <计划范围 <仓库集合>>
        Map<Long, Map<Long,List<Long>>> createorgPlanscopeWarehouse = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,warehouse,planscope",
                filters, null)) {
            // 遍历结果集，并保存键值对
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long warehouse = row.getLong(2);
                Long planscope = row.getLong(3);
                // Warehouse ids are grouped by creating organization, then by plan scope.
                Map<Long,List<Long>> planscopeWarehouseList = createorgPlanscopeWarehouse.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                List<Long> warehouseList = planscopeWarehouseList.computeIfAbsent(planscope, k -> new ArrayList<>(16));
                warehouseList.add(warehouse);
            }
        }
        // 取当前组织的数据，没有则取其他组织的
        Map<Long,List<Long>> warehouses = createorgPlanscopeWarehouse.get(orgId) == null ? new HashMap<>(): createorgPlanscopeWarehouse.get(orgId);
        // Falls back to another creator's lists when orgId has none. With no rows at all,
        // warehouses stays empty and every candidate is skipped below.
        if (warehouses.isEmpty() && createorgPlanscopeWarehouse.size() > 0) {
            Iterator<Entry<Long,Map<Long,List<Long>>>> it = createorgPlanscopeWarehouse.entrySet().iterator();
            warehouses = it.next().getValue();
        }
        // 取供货仓库属于该计划范围仓库的第一条供货信息
        for (Map.Entry<Long, Map<String, Long>> planscopeSupplierInfo : planscopeSupplierInfoMap.entrySet()) {
            Long planscopeId = planscopeSupplierInfo.getKey();
            Map<String, Long> supplierMap = planscopeSupplierInfo.getValue();
            // A scope without warehouse records under the chosen creator cannot confirm its
            // supplier warehouse, so it is skipped.
            List<Long> warehouseList = warehouses.get(planscopeId);
            if (warehouseList == null || warehouseList.isEmpty()) {
                continue;
            }
            // A supply entry whose warehouse id is 0 has nothing to check against, so it is never
            // selected.
            if (supplierMap == null || supplierMap.get("entrywarehouse") == 0L) {
                continue;
            }
            Long warehouse = supplierMap.get("entrywarehouse");
            // The first match in HashMap iteration order wins and ends the loop; the map returned
            // is the same instance held by the candidate map.
            if (warehouseList.contains(warehouse)){
                supplierInfo = supplierMap;
                break;
            }
        }
        // An empty map when no candidate matched.
        return supplierInfo;
    }

    //根据计划范围、组织、仓库及物料集合获取供货信息
    public static Map<String,Map<String, Long>> getSupplierInfo(Long planScopeId, Long orgId,Long warehouseId, Set<Long> materialIds) {
        // Resolves supply data for a batch of materials within one plan scope, keyed so callers
        // can find it per material, organization and warehouse.
        Map<String,Map<String, Long>> supplierInfo = new HashMap<>(16);

        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        //物料范围管理物料
        QFilter qFilterMaterial = new QFilter("material", "in", materialIds);
        // Only entries of the given scope are read; warehouseId itself is not filtered and serves
        // only to build the result keys.
        QFilter qFilterPlanscope = new QFilter("entrymatplanscop.planscope","=",planScopeId);

        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");

        // Header visibility comes from the base-data filter for orgId, as in the single-material
        // lookups.
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP,orgId);

        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial,basedataFilter, qFilterPlanscope, qFilterStartUseing};
        //物料+组织+仓库 <物料创建组织 <供货组织，供货仓库，供货库位>>
        Map<String, Map<Long,Map<String, Long>>> createorgsupplierInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,createorg,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse,entrymatplanscop.supplier_shipping,material",
                filters, null)) {
            // 遍历结果集，并保存键值对
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long supplier_org = row.getLong(2);
                Long supplier_warehouse = row.getLong(3);
                Long supplier_shipping = row.getLong(4);
                Long materialId = row.getLong(5);
                // The key concatenates materialId, orgId and warehouseId with no separator; for
                // example, material 101, org 2 and warehouse 30 give "101230". orgId and
                // warehouseId come from the arguments, so only the material part varies between
                // rows, and callers must build the identical string.
                Map<Long,Map<String, Long>> orgSupplierInfo = createorgsupplierInfo.computeIfAbsent(materialId + "" + orgId + "" + warehouseId, k -> new HashMap<>(16));
                // Within one key, rows are grouped by creating organization, and the last row per
                // creator wins.
                Map<String, Long> supplierInfoMap = orgSupplierInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                supplierInfoMap.put("entrysupplyorgunitid", supplier_org);
                supplierInfoMap.put("entrywarehouse", supplier_warehouse);
                supplierInfoMap.put("entrylocation", supplier_shipping);
            }
        }
        // 取当前组织的数据，没有则取其他组织的
        for (Entry<String, Map<Long, Map<String, Long>>> createorgsupplier : createorgsupplierInfo.entrySet()) {
            String key = createorgsupplier.getKey();
            Map<Long, Map<String, Long>> value = createorgsupplier.getValue();
            // Prefers the group created by orgId, otherwise another creator's group for that same
            // key.
            Map<String, Long> supplierInfoMap = value.get(orgId);
            if ((supplierInfoMap == null || supplierInfoMap.isEmpty()) && value.size() > 0) {
                Iterator<Entry<Long, Map<String, Long>>> it = value.entrySet().iterator();
                supplierInfoMap = it.next().getValue();
            }
            // Every key that had rows gets a map; materials with no entry in this scope get no key
            // at all.
            supplierInfo.put(key,supplierInfoMap);
        }
        return supplierInfo;
    }

	/**
	 * 计划范围初始化分支
	 * 1、(PRE_INS_ID)=msplan_planscopeinit 页面中的“是否启用计划范围”字段=true
	 * 2、(PRE_INS_ID)=msplan_planscopeinit 页面中的“计划范围初始化状态”=已初始化
	 * 根据供货仓库对应的计划范围，获取物料的供货信息
	 *
	 *
	 * @param supplierWarehouse
	 * @param orgId
	 * @param materialId
	 * @return
	 */
	public static Map<String, Long> getSupplierInfo(Long supplierWarehouse, Long orgId, Long materialId) {
		// Returned as-is by the two early exits below, so those paths yield an empty map rather
		// than null.
		Map<String, Long> supplierInfo = new HashMap<>(16);
		// 获取仓库对应的 <入库组织，计划范围>
        Map<String, Long> inwareInfoByInwarehouse = getInwareInfoByInwarehouse(supplierWarehouse, orgId);
		// No plan-scope warehouse record for the supplier warehouse means no scope to read entries
		// from.
		if (inwareInfoByInwarehouse == null || inwareInfoByInwarehouse.isEmpty()) {
            return supplierInfo;
        }
        // A plan-scope id of 0 means the warehouse record references no scope; the comparison
        // unboxes the stored Long.
        if (inwareInfoByInwarehouse.get("planscope") == 0){
            return supplierInfo;
        }
        Long planScopeId = inwareInfoByInwarehouse.get("planscope");

        //计划范围状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // 物料范围管理物料
        // 物料范围明细供货组织/供货仓库/供货库位
        QFilter qFilterMaterial = new QFilter("material", "=", materialId);
        QFilter qFilterStartUseing = new QFilter("entrymatplanscop.start_useing","=","1");
        // Only entries of the warehouse's own scope are read, so the supply data returned belongs
        // to the same scope as that warehouse.
        QFilter qFilterPlanscope = new QFilter("entrymatplanscop.planscope","=",planScopeId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_MATPLANSCOP,orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterMaterial,basedataFilter, qFilterPlanscope, qFilterStartUseing};
        Map<Long, Map<String, Long>> createorgsupplierInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_MATPLANSCOP,
                "id,createorg,entrymatplanscop.supplier_org,entrymatplanscop.supplier_warehouse,entrymatplanscop.supplier_shipping",
                filters, null)) {
            // 遍历结果集，并保存键值对
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long supplier_org = row.getLong(2);
                Long supplier_warehouse = row.getLong(3);
                Long supplier_shipping = row.getLong(4);
                Map<String, Long> supplierInfoMap = createorgsupplierInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                supplierInfoMap.put("entrysupplyorgunitid", supplier_org);
                supplierInfoMap.put("entrywarehouse", supplier_warehouse);
                supplierInfoMap.put("entrylocation", supplier_shipping);
            }
        }
        // 取当前组织的数据，没有则取其他组织的
        supplierInfo = createorgsupplierInfo.get(orgId);
        // Unlike the early exits, this path returns null when no material entry matched, because
        // the creator map is then empty.
        if ((supplierInfo == null || supplierInfo.isEmpty()) && createorgsupplierInfo.size() > 0) {
            Iterator<Entry<Long, Map<String, Long>>> it = createorgsupplierInfo.entrySet().iterator();
            supplierInfo = it.next().getValue();
        }
        return supplierInfo;
	}
    //获取dataid
	public static Long getDataId(Object object){
		// Returns the id field for a DynamicObject, the value itself for a Long, and 0 for
		// anything else, including null.
		Long dataid = 0L;
		if (object instanceof DynamicObject){
			DynamicObject data = (DynamicObject) object;
			dataid = data.getLong("id");
		}else if (object instanceof Long){
			dataid = (Long) object;
		}
		return dataid;
	}

	/**
	 * 计划范围初始化分支
	 * 1、(PRE_INS_ID)=msplan_planscopeinit 页面中的“是否启用计划范围”字段=true
	 * 2、(PRE_INS_ID)=msplan_planscopeinit 页面中的“计划范围初始化状态”=已初始化
	 * 获取入库组织信息
	 * im_warehousesetup 指定仓库范围内的入库组织
	 *
	 * @param orgId 当前组织
	 * @return 入库组织
	 */
	public static Long getInwareOrg(Long orgId, Long warehouseId) {
		Long inwareOrg = 0L;
		// Candidate inbound organizations are the storage organizations of the stock supply policy
		// that getStocksupplyPolicy selects for orgId.
		List<Long> storageorgs = getStocksupplyPolicy(orgId);
		// 已初始化-已初始化
		QFilter isinit = new QFilter("initstatus", "=", "B");
        QFilter storageflt = new QFilter("org", "in", storageorgs);
        // An "in" condition with a single id acts as equality on the warehouse.
        QFilter warehouseQf = new QFilter("warehouse", "in", warehouseId);

		QFilter[] qFilters = { isinit, storageflt, warehouseQf };
		DynamicObjectCollection coll = QueryServiceHelper.query(IM_WAREHOUSESETUP, "id,org", qFilters);
		Iterator<DynamicObject> it = coll.iterator();
		while (it.hasNext()) {
			DynamicObject obj = it.next();
			// Each row overwrites inwareOrg, so with several matching setups the last row's org is
			// returned, and 0 when there are none.
			inwareOrg = obj.getLong("org");
		}
		return inwareOrg;
	}
//获取入库仓库
	public static List<Long> getInwareHouses(Long orgId){
		// Lists warehouses whose warehouse setup is both initialized and started for the relevant
		// organizations.
		List<Long> inwareHouses = new ArrayList<>(16);
        boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
        List<QFilter> filterList = new ArrayList<>();
		// With plan scope enabled, warehouses of any storage organization in the stock supply
		// policy qualify; otherwise only orgId's own warehouses do.
		if (enablePlanScope) {
			List<Long> storageorgs = getStocksupplyPolicy(orgId);
			filterList.add(new QFilter("org", "in",storageorgs));
		}else {
			filterList.add(new QFilter("org", "=",orgId));
		}
        // 已初始化-已初始化  已启用-已启用
        filterList.add(new QFilter("initstatus","=","B"));
        // Both initstatus and startstatus must equal B, the initialized and started states named
        // in the comment above.
        filterList.add(new QFilter("startstatus","=","B"));
		// Selecting warehouse.id lets each row's id be read under that same dotted name below.
		DynamicObjectCollection coll = QueryServiceHelper.query(IM_WAREHOUSESETUP, "warehouse.id", filterList.toArray(new QFilter[0]));
		Iterator<DynamicObject> it = coll.iterator();
		while (it.hasNext()){
			DynamicObject obj = it.next();
			inwareHouses.add( obj.getLong("warehouse.id"));
		}
		// An empty list when nothing matches; order follows the query result.
		return inwareHouses;
	}
	
	//获取策略中的库存组织
	private static List<Long> getStocksupplyPolicy(Long orgId){
		// The initial list is replaced by the grouped lookup below.
		List<Long> storageorgs = new ArrayList<>(16);
		//状态-已审核
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		//启用状态-启用
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		// Policy visibility uses the base-data filter for orgId, so policies shared to it are
		// included and grouped by their own creator.
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(MRP_STOCKSUPPLY_POLICY,orgId);
		QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, qFilterOrg};
		//创建组织 <库存组织集合>
		Map<Long, List<Long>> createorgStorageorgs = new HashMap<>();
		try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MRP_STOCKSUPPLY_POLICY,
				"id,createorg,entryentity.storageorg",
						filters, null)) {
						
			while (dataset.hasNext()) {
				Row row = dataset.next();
				Long createorgid = row.getLong(1);
				// Index 2 is one policy entry's storage organization, so a policy with several
				// entries adds several ids under its creator.
				Long storageorg = row.getLong(2);
				List<Long> storageorgList = createorgStorageorgs.computeIfAbsent(createorgid, k -> new ArrayList<>(16));
				storageorgList.add(storageorg);
			}
		}
		// 取当前组织的数据，没有则取其他组织的
		storageorgs = createorgStorageorgs.get(orgId);
		// Falls back to another creator's list; the result is null when no policy row is visible
		// to orgId.
		if ((storageorgs == null || storageorgs.isEmpty()) && createorgStorageorgs.size() > 0) {
			Iterator<Entry<Long, List<Long>>> it = createorgStorageorgs.entrySet().iterator();
			storageorgs = it.next().getValue();
		}
		return storageorgs;
	}

	// 创建组织-计划范围
	public static Map<String, Long> getInwareInfoByInwarehouse(Long warehouseId,Long orgId) {
		// Maps a warehouse to its inbound organization (inwarorg) and plan scope (planscope)
		// through audited, enabled, current plan-scope warehouse records visible to orgId.
		Map<String, Long> inwareInfo = new HashMap<>(16);
		//计划范围仓库状态-已审核
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		//计划范围仓库状态-生效的
		QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
		//计划范围启用状态-启用
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		//仓库
		QFilter qFilterWarehouse = new QFilter("warehouse","=",warehouseId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterWarehouse, qFilterEffectuate};
		// 创建组织 <入库组织，计划范围>
		Map<Long, Map<String,Long>> createorgInwareInfo = new HashMap<>();
		try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
				"id,createorg,planscope,invorg",
				filters, null)) {

			while (dataset.hasNext()) {
				Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                // One map per creator; if a creator has several records for the warehouse, the
                // last row read supplies both values.
                Map<String,Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("planscope",planscope);
			}
		}
		// 取当前组织的数据，没有则取其他组织的
		inwareInfo = createorgInwareInfo.get(orgId);
		if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
			Iterator<Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
			inwareInfo = it.next().getValue();
		}
		// Null when no record matches; getSupplierInfo(Long, Long, Long) treats null or empty as
		// no scope.
		return inwareInfo;
	}
    /**
     * Batch form of the warehouse-to-scope lookup. It returns each warehouse's plan scope,
     * preferring the record created by orgId; warehouses with no matching record are absent from
     * the result.
     */
    public static Map<Long, Long> getPlanscopeBywarehouses(Set<Long> warehouseIds,Long orgId) {
        Map<Long, Long> warehousePlanscope = new HashMap<>(16);
        //计划范围仓库状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围仓库状态-生效的
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        //仓库
        QFilter qFilterWarehouse = new QFilter("warehouse","in",warehouseIds);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterWarehouse, qFilterEffectuate};
        // 仓库 <创建组织，计划范围>
        Map<Long,Map<Long,Long>> warehouseOrgPlanscope = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,planscope,warehouse",
                filters, null)) {

            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long warehouse = row.getLong(3);
                Map<Long,Long> orgPlanscope = warehouseOrgPlanscope.computeIfAbsent(warehouse, k -> new HashMap<>(16));
                // Per warehouse, each creator maps to one scope, and a second record from the same
                // creator replaces the first.
                orgPlanscope.put(createorgid, planscope);
            }
        }
        // 取当前组织的计划范围，没有则取其他组织的
        for (Entry<Long, Map<Long, Long>> warehouseEntry : warehouseOrgPlanscope.entrySet()) {
            Long key = warehouseEntry.getKey();
            Map<Long, Long> value = warehouseEntry.getValue();
            Long planscopeId = value.get(orgId);
            // A missing or zero scope for orgId falls back to another creator's scope for the same
            // warehouse. For example, with orgId 2, warehouse 30 whose only record comes from
            // creator 9 with scope 55 maps to 55.
            if ((planscopeId == null || planscopeId == 0L) && value.size() > 0) {
                Iterator<Entry<Long, Long>> it = value.entrySet().iterator();
                planscopeId = it.next().getValue();
            }
            // The stored value can still be 0 if the fallback entry itself holds 0.
            warehousePlanscope.put(key,planscopeId);
        }
        return warehousePlanscope;
    }
    /**
     * Same lookup as the two-argument overload, but it also requires is_ininv_whs to equal
     * isIninvWhs.
     */
    public static Map<String, Long> getInwareInfoByInwarehouse(Long warehouseId,Long orgId,Boolean isIninvWhs) {
        Map<String, Long> inwareInfo = new HashMap<>(16);
        //计划范围仓库状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围仓库状态-生效的
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterIsIninvWhs = new QFilter("is_ininv_whs","=",isIninvWhs);
        //仓库
        QFilter qFilterWarehouse = new QFilter("warehouse","=",warehouseId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterWarehouse, qFilterEffectuate, qFilterIsIninvWhs};
        // 创建组织 <入库组织，计划范围>
        Map<Long,Map<String,Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,planscope,invorg",
                filters, null)) {

            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long planscope = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                Map<String,Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("planscope", planscope);
            }
        }
        // 取当前组织的数据，没有则取其他组织的
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        return inwareInfo;
    }

    //获取入库仓库 组织-仓库
    public static Map<String, Long> getInwareInfoByPlanscope(Long planscopeId,Long orgId,Boolean isIninvWhs) {
        // Picks an inbound organization and warehouse from one plan scope's warehouse records,
        // limited by the is_ininv_whs flag and orgId's visibility.
        Map<String, Long> inwareInfo = new HashMap<>(16);
        //计划范围仓库状态-已审核
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        //计划范围仓库状态-生效的
        QFilter qFilterEffectuate = new QFilter("effectuate_type", "=", "A");
        QFilter qFilterIsIninvWhs = new QFilter("is_ininv_whs","=",isIninvWhs);
        //计划范围启用状态-启用
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        //计划范围
        QFilter qFilterPlanscope = new QFilter("planscope","=",planscopeId);
        QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter(MSPLAN_PLANSCOPE_WHS, orgId);
        QFilter[] filters = new QFilter[] { qFilterStatus, qFilterEnable, basedataFilter, qFilterPlanscope, qFilterEffectuate, qFilterIsIninvWhs};
        // 创建组织 <入库组织，入库仓库>
        Map<Long,Map<String,Long>> createorgInwareInfo = new HashMap<>();
        try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanScopeHelper.class.getName(), MSPLAN_PLANSCOPE_WHS,
                "id,createorg,warehouse,invorg",
                filters, null)) {

            while (dataset.hasNext()) {
                Row row = dataset.next();
                Long createorgid = row.getLong(1);
                Long warehouse = row.getLong(2);
                Long in_storage_org = row.getLong(3);
                // Several warehouses under one creator overwrite each other, so the returned
                // inwarehouse is the last row read for that creator.
                Map<String,Long> inwareInfoMap = createorgInwareInfo.computeIfAbsent(createorgid, k -> new HashMap<>(16));
                inwareInfoMap.put("inwarorg", in_storage_org);
                inwareInfoMap.put("inwarehouse", warehouse);
            }
        }
        // 取当前组织的数据，没有则取其他组织的
        inwareInfo = createorgInwareInfo.get(orgId);
        if ((inwareInfo == null || inwareInfo.isEmpty()) && createorgInwareInfo.size() > 0) {
            Iterator<Entry<Long, Map<String, Long>>> it = createorgInwareInfo.entrySet().iterator();
            inwareInfo = it.next().getValue();
        }
        // Null when the scope has no matching warehouse record.
        return inwareInfo;
    }

	/**
	 * 根据物料、工厂获取 挑选除当前有效，且物料启用的生产版本
	 * @param materialId 物料id
	 * @param orgId 工厂id
	 * @param entityKey 实体名
	 * @param selectFields 字段
	 * @param configuredcodeId
	 * @param page 会话
	 * @return
	 */
	public static DynamicObject getManuVersiontInfo(Long materialId, Long orgId, String entityKey, String selectFields, Long configuredcodeId, IPageCache page) {
        // Zero ids or a blank entity key return null before any cache or database access. The ids
        // are unboxed here, so they must be non-null.
        if (materialId == 0L ||  orgId == 0L || StringUtils.isBlank(entityKey)) {
            return null;
        }
        if (page != null) {
            // The cache key is entityKey followed by materialId and orgId with no separator; for
            // example, "pdm_manuversion" with 5 and 12 gives "pdm_manuversion512".
            String manuVersionStr = page.get(entityKey + materialId + orgId);
            if (manuVersionStr != null && !manuVersionStr.isEmpty()) {
                // 如果页面缓存中存在已序列化的生产版本数据，则取反序列化后的结果
                try {
                    // If deserialization throws, the exception is swallowed and the method goes on
                    // to the database query.
                    Object[] o = DynamicObjectSerializeUtil.deserialize(manuVersionStr, MetadataServiceHelper.getDataEntityType(entityKey));
                    // The cached array holds exactly one object, written by the put at the end of
                    // this method.
                    return (DynamicObject) o[0];
                }catch (Exception e) {
                }
            }
        }
        // 获取物料生产信息
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(materialId, orgId, "bd_materialmftinfo", "id,createorg", null);
        // Without production info for the material in orgId, no version is searched.
        if (materialMftInfo == null) {
            return null;
        }

		//当前时间
		Date now = new Date();
		// The version's material field is matched against the production info record's primary
		// key, not the raw materialId.
		QFilter qFilterMater = new QFilter("material", "=", materialMftInfo.getPkValue());
		QFilter qFilterStatus = new QFilter("status","=","C");
		QFilter qFilterEnable = new QFilter("enable","=","1");
		//当前时间在有效期内
		QFilter qFilterBegindate = new QFilter("begindate", "<=",now);
		// Both bounds are inclusive and compare against the same instant, so a version ending
		// exactly now still qualifies.
		QFilter qFilterEnddate = new QFilter("enddate", ">=",now);
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);

		// load returns full entity objects limited to selectFields, which the serializer below
		// needs together with the entity metadata.
		DynamicObject[] data = BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[] {qFilterMater,qFilterStatus,qFilterOrg,qFilterEnable,qFilterBegindate,qFilterEnddate});
		DynamicObject manuversioninfo = null;
		// Versions are indexed by primary key so they can be grouped and picked by id below.
		Map<Object, DynamicObject> datas = new HashMap<>(data.length);
		for(DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(),dobj);
		}
		// Grouping by creating organization lets a version created by orgId take precedence over
		// shared ones.
		Map<Long, Map<Object, DynamicObject>> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		Map<Object, DynamicObject> map = createOrgMaterialInfoMap.get(orgId);
		if (map != null) {
			// Picks one version from orgId's own group through PlanOrderHelper.getDataByIdMin.
			manuversioninfo = PlanOrderHelper.getDataByIdMin(map);
		}
		//当前组织没有版本时从全部数据中取
		if(manuversioninfo == null) {
			// Falls back to all visible versions. With none, the result stays null and nothing is
			// cached, so the next call queries again.
			manuversioninfo = PlanOrderHelper.getDataByIdMin(datas);
		}
        if (page != null && manuversioninfo != null) {
            // Stored under the same key read above, so later calls with this page skip the query.
            page.put(entityKey + materialId + orgId, DynamicObjectSerializeUtil.serialize(new Object[] {manuversioninfo},
                MetadataServiceHelper.getDataEntityType(entityKey)));
        }
		return manuversioninfo;
	}

	/**
	 * 封装createOrg与数据集合 映射列表信息
	 * @param datas 存放数据集合
	 * @return
	 */
	public static Map<Long,Map<Object,DynamicObject>> getDataByCreateOrg(Map<Object, DynamicObject> datas){
        // Groups records by the id of their createorg reference, keeping each record under its
        // original key.
        Map<Long,Map<Object,DynamicObject>> createOrgDataMap = new HashMap<>(datas.size());
        for (Entry<Object, DynamicObject> entry : datas.entrySet()) {
			DynamicObject data = entry.getValue();
			Object key = entry.getKey();
            DynamicObject createorg = data.getDynamicObject("createorg");
            // Records without a creating organization are grouped under 0.
            Long createorgId = createorg == null ? 0L : createorg.getLong("id");
            // Each inner map keeps the original primary keys, so id-based selection still works
            // within a group.
            Map<Object, DynamicObject> orgDatas = createOrgDataMap.computeIfAbsent(createorgId,
					k -> new HashMap<>(datas.size()));
			orgDatas.put(key, data);
		}
		return createOrgDataMap;
	}

	/**
	 * 提供批量根据供货组织、物料、生产信息、BOM,开启服务内 获取供货信息
	 *
	 * @param bomEntryMaps                BOM信息
	 * @param entrymaterialMap            物料主数据
	 * @param entrymaterialInfoMap        物料生产信息
	 * @param interAssistTypeMap          需要处理的键集合
	 * @param manuVersiontInfo            生产版本
     * @param supplyorg                供货组织
     * @return
	 */
	public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, DynamicObject> bomEntryMaps, Map<String, DynamicObject> entrymaterialMap, Map<String, DynamicObject> entrymaterialInfoMap, Map<String, DynamicObject> interAssistTypeMap, DynamicObject supplyorg, DynamicObject manuVersiontInfo) {
		// Each key maps to entrysupplyorg, entrywarehouse and entrylocation ids. Every key of
		// interAssistTypeMap starts at zeros, so callers always find a map for each key.
		Map<String, Map<String, Long>> supplyInfo = new HashMap<>(bomEntryMaps.size());

		// Only the key set of interAssistTypeMap is used; its values are never read.
		Set<String> noInterAssistTypeKey = interAssistTypeMap.keySet();
		//存放物料供货组織

		Map<String, Long> entrysupplyorgIdMap = new HashMap<>(noInterAssistTypeKey.size());
		// 初始化
		initializeSupplyInfo(supplyInfo, noInterAssistTypeKey);
		log.info("初始化数据：" + supplyInfo);
		// 批量获取供货计划范围条件
		/**
		 * 记录仓库与物料信息,物料= materialId+orgId+warehouse
		 */

		// 【键，仓库】 记录需要走计划范围获取供货信息的数据
		Map<String, Long> keyWarehouses = new HashMap<>(16);
		// 【供货组织，【仓库，物料集合】】
		Map<Long, Map<Long, Set<Long>>> orgWarehouseMaterial = new HashMap<>(16);
        //如果根据仓库无法获取到主仓班车，使用物料生产信息中的仓库
		Map<String, Map<String, Long>> supplyInfoMft = new HashMap<>(16);
		for (String key : noInterAssistTypeKey) {
			//物料生产信息
			DynamicObject materialInfo = entrymaterialInfoMap.get(key);
			// Keys without production info are skipped and keep their zero defaults.
			if (materialInfo == null) {
				continue;
			}
			// The same supply organization applies to every key; with a null supplyorg, all
			// lookups run under org 0.
			Long orgId = supplyorg == null ? 0L : supplyorg.getLong("id");
            // Recorded per key so the composite key built later uses the exact org under which the
            // scope queries ran.
            entrysupplyorgIdMap.put(key, orgId);
			DynamicObject material = entrymaterialMap.get(key);
			//物料id
			Long materialId = material.getLong("id");

			// invinfosrc selects the source of the default supply data: A means BOM entry, B
			// production info, C production version, and D version with fallback to production
			// info. Any other value leaves the zeros.
			String invinfosrc = materialInfo.getString("invinfosrc");
            // Created for every processed key, so the org takes part in the plan-scope pass even
            // when none of its keys registers a warehouse.
            Map<Long, Set<Long>> materialWarehouse = orgWarehouseMaterial.computeIfAbsent(orgId, k -> new HashMap<>(16));
			//bom
			if ("A".equals(invinfosrc)) {
				DynamicObject bomEntry = bomEntryMaps.get(key);
				// BOM-sourced keys never register a warehouse, so plan-scope data never overrides
				// them.
				updateSupplyInfoBomEntry(supplyInfo, key, bomEntry);
				log.info("bom的数据：" + supplyInfo);
				continue;
			}
			//生产信息
			else if ("B".equals(invinfosrc)) {
				// 保存仓库及物料键值对信息
                updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
				log.info("生产信息的数据：" + supplyInfo);
				continue;
			}
			//生产版本
			else if ("C".equals(invinfosrc)) {
				// Without a production version, a C key keeps its zero defaults.
				if (manuVersiontInfo == null) {
					continue;
				}
				// 保存仓库及物料键值对信息
                updateSupplyInfoManuVersion(supplyInfo, key, manuVersiontInfo, materialWarehouse, materialId, keyWarehouses);
				log.info("生产版本的数据：" + supplyInfo);
                continue;
			}
			//生产版本，无生产版本或无仓库时取生产信息
			else if ("D".equals(invinfosrc)) {
                // A D key without a production version is handled exactly like a B key.
                if (manuVersiontInfo == null) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                }
                DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
                Long entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");
                // 如果仓库为空，取生产信息
                if (entrywarehouseId == 0L) {
                    updateSupplyInfoMaterialMft(supplyInfo, key, materialInfo, materialWarehouse, materialId, keyWarehouses);
                    continue;
                } else {
                    //如果有仓库走计划范围
                    Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
                    // The version's warehouse is registered for the plan-scope pass, but
                    // supplyInfo still holds zeros for this key until that pass writes to it.
                    materials.add(materialId);
                    keyWarehouses.put(key, entrywarehouseId);
                    // 生产信息逻辑
                    updateSupplyInfoMaterialMft(supplyInfoMft, key, materialInfo, materialWarehouse, materialId, null);
                    continue;
                }
			}
		}
		// Collects plan-scope supply data from all orgs and warehouses under the composite keys
		// built by getSupplierInfo.
		Map<String, Map<String, Long>> supplierInfos = new HashMap<>();
        for (Entry<Long, Map<Long, Set<Long>>> orgWarehouseMaterialEntry : orgWarehouseMaterial.entrySet()) {
            Long supplyorgId = orgWarehouseMaterialEntry.getKey();
            Map<Long, Set<Long>> warehouseMaterial = orgWarehouseMaterialEntry.getValue();
            Set<Long> warehouseIds = warehouseMaterial.keySet();
            // One scope lookup per supply organization covers all warehouses registered under it.
            Map<Long, Long> warehousesPlanscopes = getPlanscopeBywarehouses(warehouseIds, supplyorgId);
            for (Entry<Long, Long> warehousesPlanscopeEntry : warehousesPlanscopes.entrySet()) {
                // Warehouses with no plan-scope record are absent from this map, so only resolved
                // warehouses reach getSupplierInfo.
                Long planscopeId = warehousesPlanscopeEntry.getValue();
                if (planscopeId == null) {
                    continue;
                }
                Long warehouseId = warehousesPlanscopeEntry.getKey();
                Set<Long> materialIds = warehouseMaterial.get(warehouseId);
                // Results are keyed materialId+orgId+warehouseId, so data from all warehouses can
                // be merged into one map.
                Map<String, Map<String, Long>> supplierInfo = getSupplierInfo(planscopeId, supplyorgId, warehouseId, materialIds);
                supplierInfos.putAll(supplierInfo);
            }
        }
		log.info("根据条件获取仓库信息数据：" + supplyInfo);
		for (Entry<String, Long> keyWarehouse : keyWarehouses.entrySet()) {
			String key = keyWarehouse.getKey();
			Long warehouseId = keyWarehouse.getValue();
			DynamicObject material = entrymaterialMap.get(key);
			// The material id is re-read from the key's material to rebuild the same composite
			// key.
			Long materialId = material.getLong("id");
			Long supplyOrgId = entrysupplyorgIdMap.get(key);
			// Rebuilds the getSupplierInfo key; for example, material 101, supply org 2 and
			// warehouse 30 give "101230".
			String supplierInfoKey = materialId + "" + supplyOrgId + "" + warehouseId;
			Map<String, Long> supplierInfo = supplierInfos.get(supplierInfoKey);
            // Plan-scope data counts only when it names a non-zero warehouse; otherwise the key
            // goes to the fallback below.
            if (supplierInfo == null || supplierInfo.isEmpty() || supplierInfo.get("entrywarehouse") == 0L) {
                // Only D keys with a version warehouse have a side entry, so B and C keys find
                // none here and keep what the first pass wrote.
                Map<String, Long> map = supplyInfoMft.get(key);
                if (map == null || map.isEmpty() || map.get("entrywarehouse") == 0L) {
                    continue;
                }
                // For a D key, production info replaces the version data that did not resolve
                // through plan scope.
                supplyInfo.put(key, map);
				Long entrywarehouse = map.get("entrywarehouse");
				// The production-info warehouse is then tried against plan scope too. For example,
				// with version warehouse 30 unresolved and production warehouse 31 resolved, the
				// key "101231" is used.
				String supplierKey = materialId + "" + supplyOrgId + "" + entrywarehouse;
                Map<String, Long> supplier = supplierInfos.get(supplierKey);
                // If that lookup also fails, the key keeps the production info just stored.
                if (supplier == null || supplier.isEmpty() || supplier.get("entrywarehouse") == 0L) {
					continue;
				}
				// computeIfAbsent finds the map stored just above, so that map itself is updated
				// in place.
				updateSupplyInfoPlanScope(supplyInfo, key, supplier);
                continue;
            }
			// Plan-scope supply data overwrites whatever default the first pass wrote for the key.
			updateSupplyInfoPlanScope(supplyInfo, key, supplierInfo);
		}
        log.info("计划范围数据：" + supplyInfo);
		return supplyInfo;
	}

	/**
	 * 更新计划范围信息
	 *
	 * @param supplyInfo   供货信息
	 * @param key          物料
	 * @param supplierInfo 计划范围值
	 */
	private static void updateSupplyInfoPlanScope(Map<String, Map<String, Long>> supplyInfo, String key, Map<String, Long> supplierInfo) {
		// Renames entrysupplyorgunitid to entrysupplyorg, so every result map shares one key set.
		Long entrysupplyorgunit = supplierInfo.get("entrysupplyorgunitid");
		Long entrywarehouse = supplierInfo.get("entrywarehouse");
		Long entrylocation = supplierInfo.get("entrylocation");
		// Writes into the existing map for the key and mutates it in place, creating one only if
		// absent.
		Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
		supplyInfoMap.put("entrysupplyorg", entrysupplyorgunit);
		supplyInfoMap.put("entrywarehouse", entrywarehouse);
		supplyInfoMap.put("entrylocation", entrylocation);
	}

	/**
	 * 更新生产版本信息
	 *
	 * @param supplyInfo        供货信息
	 * @param key               物料
	 * @param manuVersiontInfo  生产版本
	 * @param materialWarehouse 仓库映射物料信息集合
	 * @param materialId        物料id
	 * @param keyWarehouses     键映射仓库集合
	 */
	private static void updateSupplyInfoManuVersion(Map<String, Map<String, Long>> supplyInfo, String key, DynamicObject manuVersiontInfo, Map<Long, Set<Long>> materialWarehouse, Long materialId, Map<String, Long> keyWarehouses) {
		// 供货组织id
		DynamicObject supplyorgunitid = manuVersiontInfo.getDynamicObject("supstockorgid");
		// A missing reference becomes 0, matching the initial defaults.
		Long entrysupplyorgunitid = supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id");
		// 仓库id
		DynamicObject warehouse = manuVersiontInfo.getDynamicObject("supwarehouseid");
		Long entrywarehouseId = warehouse == null ? 0L : warehouse.getLong("id");
		// 库位id
		DynamicObject location = manuVersiontInfo.getDynamicObject("suplocationid");
		Long entrylocationId = location == null ? 0L : location.getLong("id");
		Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
		supplyInfoMap.put("entrysupplyorg", entrysupplyorgunitid);
		supplyInfoMap.put("entrywarehouse", entrywarehouseId);
		supplyInfoMap.put("entrylocation", entrylocationId);
		// 保存仓库及物料键值对信息
		if (entrywarehouseId == 0L) {
			// A version without a warehouse has nothing for plan scope to refine, so it is not
			// registered.
			return;
		}
		Set<Long> materials = materialWarehouse.computeIfAbsent(entrywarehouseId, k -> new HashSet<>());
		materials.add(materialId);
		keyWarehouses.put(key, entrywarehouseId);
	}

	/**
	 * 更新BOM信息
	 *
	 * @param supplyInfo 供货信息
	 * @param key        物料
	 * @param bomEntry   bom信息
	 */
	private static void updateSupplyInfoBomEntry(Map<String, Map<String, Long>> supplyInfo, String key, DynamicObject bomEntry) {
		// bom信息中标准组织、仓库、库位
		Long entrysupplyorgunitid = 0L;
		Long entrywarehouseId = 0L;
		Long entrylocationId = 0L;
		// Without a BOM entry the key is written back to zeros; with one, the ids are read from
		// its entry.* fields.
		if (bomEntry != null) {
			entrysupplyorgunitid = bomEntry.getLong("entry.entrysupplyorg");
			entrywarehouseId = bomEntry.getLong("entry.entrywarehouse");
			entrylocationId = bomEntry.getLong("entry.entrylocation");
		}
		Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
		supplyInfoMap.put("entrysupplyorg", entrysupplyorgunitid);
		supplyInfoMap.put("entrywarehouse", entrywarehouseId);
		supplyInfoMap.put("entrylocation", entrylocationId);
	}

	/**
	 * 更新物料生产信息
	 *
	 * @param supplyInfo             供货信息
	 * @param key                    物料
	 * @param entryMaterialMft       物料MRP
	 * @param materialWarehouse      仓库映射物料信息集合
	 * @param materialId             物料id
	 * @param keyWarehouses          键映射仓库集合
	 */
    private static void updateSupplyInfoMaterialMft(Map<String, Map<String, Long>> supplyInfo, String key, DynamicObject entryMaterialMft, Map<Long, Set<Long>> materialWarehouse, Long materialId, Map<String, Long> keyWarehouses) {
		// Unlike the version path, this map is created before any field is read, so the key's
		// values are always replaced.
		Map<String, Long> supplyInfoMap = supplyInfo.computeIfAbsent(key, k -> new HashMap<>());
		DynamicObject supplyorgunitid = entryMaterialMft.getDynamicObject("supplyorgunitid");
		DynamicObject warehouse = entryMaterialMft.getDynamicObject("warehouse");
		DynamicObject location = entryMaterialMft.getDynamicObject("location");
		// A missing warehouse becomes 0, which also stops the registration below.
		Long warehouseId = warehouse == null ? 0L : warehouse.getLong("id");
		supplyInfoMap.put("entrysupplyorg", supplyorgunitid == null ? 0L : supplyorgunitid.getLong("id"));
		supplyInfoMap.put("entrywarehouse", warehouseId);
		supplyInfoMap.put("entrylocation", location == null ? 0L : location.getLong("id"));
		// With no warehouse there is nothing to look up in plan scope, so neither map is touched.
		if (warehouseId == 0L) {
			return;
		}
		// 保存仓库及物料键值对信息
		Set<Long> materials = materialWarehouse.computeIfAbsent(warehouseId, k -> new HashSet<>());
		materials.add(materialId);
		// Null keyWarehouses, used on the D fallback path, registers the warehouse for querying
		// without tying the key to it.
		if (keyWarehouses == null) {
			return;
		}
		keyWarehouses.put(key, warehouseId);
	}

	/**
	 * 初始化
	 *
	 * @param supplyInfo 供货信息（组织、仓库、库位默认为0）
	 * @param keys       物料主数据信息
	 */
	private static void initializeSupplyInfo(Map<String, Map<String, Long>> supplyInfo, Set<String> keys) {
		for (String key : keys) {
			// Each key gets its own three-entry map, so later in-place updates never leak between
			// keys.
			Map<String, Long> supplyInfoMap = new HashMap<>(3);
			supplyInfoMap.put("entrysupplyorg", 0L);
			supplyInfoMap.put("entrywarehouse", 0L);
			supplyInfoMap.put("entrylocation", 0L);
			supplyInfo.put(key, supplyInfoMap);
		}
	}

}

/*
 * Builds BOM expansion requests for a plan order and sends them to the "mmc"/"pdm" BOM search and
 * configuration services through DispatchServiceHelper. It then turns the JSON rows that come back
 * into BomBaseData objects. getBomChildEntryInfos is the entry point: the three-argument
 * setQueryData builds one request, getQueryDataResForMulType sends it and records the returned
 * dataKey and rows, and setResData picks either the superbom path (setBomEntrys with
 * getBomBaseDataNew) or the ordinary path (setBbdList with getBomBaseData, then
 * calcStandQtyAndRequireQty). Configured BOMs are keyed by a string of config code id, quantity,
 * expand date and route flag. getExpandConfigBom caches them in the caller's map and in a
 * distributed cache, and marks them superbom under the same key plus "_bomtype". Callers pass in
 * sets and maps that these methods fill.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.entity.planorder.BomBaseData;

/**
 * 生产计划单BOM展开计算工具类
 *
 */
public class PlanOrderBomEntryUtil {

	public static final String MATERIAL_CONFIGPROPERTIES = "configproperties";// 配置属性 -
	public static final String INTERFACE_MODEL = "model_pom";// 模型
	/**
	 * Written by getExpandConfigBom under key + BOMTYPE_CHAR and compared ignoring case in
	 * isSuperBomExpand.
	 */
	public static final String SUPERBOMEXPANDTYPE = "superbom";
	public static final String BOMTYPE_CHAR = "_bomtype";

	private final static Log logger = LogFactory.getLog(PlanOrderBomEntryUtil.class);

	/**
	 * True only when the order has a configured code and its material's configproperties equals
	 * "2"; a null material or null code gives false.
	 */
	public static boolean isConfigBomInterface(DynamicObject order) {
		DynamicObject configcode = getOrderConfigCode(order);
		DynamicObject material = getOrderMaterial(order);
		return chkUsedConfigBomInterface(material, configcode);
	}

	public static DynamicObject getOrderConfigCode(DynamicObject order) {
		return order.getDynamicObject("configuredcode");
	}

	public static DynamicObject getOrderMaterial(DynamicObject order) {
		return order.getDynamicObject("material");
	}

	/**
	 * Falls back to the current time when unfoldbomdate is empty, so the filter strings built from
	 * the result always get a non-null date to format.
	 */
	public static Date getOrderBomExpandTime(DynamicObject order) {
		Date date = order.getDate("unfoldbomdate");
		if (date == null) {
			date = new Date();
		}
		return date;
	}

	public static BigDecimal getOrderQty(DynamicObject order) {
		return order.getBigDecimal("orderqty");
	}

	/**
	 * Both arguments must be non-null; a config code on a non-config material, or a config
	 * material without a code, returns false.
	 */
	public static boolean chkUsedConfigBomInterface(DynamicObject productMaterial, DynamicObject configCode) {
		if (productMaterial != null && configCode != null) {
			if (materialIsConfig(productMaterial)) {
				return true;
			}
		}
		return false;
	}

	public static boolean materialIsConfig(DynamicObject productMaterial) {
		return "2".equals(productMaterial.get(MATERIAL_CONFIGPROPERTIES));
	}

	/**
	 * Sends the parameter object from getJsonObjectParam as a JSON string to
	 * proConfigListQueryService.getConfigBomForWorkOrder. The result is cast to JSONObject, and
	 * getExpandConfigBom reads its status, msg and data fields.
	 */
	public static JSONObject expandConfigBom(Date searchTime, boolean isNeedProRoute, Long configCodeId, BigDecimal num,
											 Long materialId, Long orgId) {

		JSONObject paramObject = getJsonObjectParam(searchTime, isNeedProRoute, configCodeId, num, materialId, orgId);

		return (JSONObject) DispatchServiceHelper.invokeBizService("mmc", "pdm",
				"proConfigListQueryService", "getConfigBomForWorkOrder", new Object[]{paramObject.toString()});
	}

	/**
	 * @param order
	 * @param isNeedProRoute 是否获取工艺
	 * @return
	 */
	public static String getConfigBomFilterStrByOrder(DynamicObject order, boolean isNeedProRoute) {
		// Returns an empty string when the order has no configured code, so callers can test with
		// "".equals instead of a null check.
		DynamicObject configedCode = getOrderConfigCode(order);
		if (configedCode == null) {
			return "";
		}
		Date expandtime = getOrderBomExpandTime(order);
		BigDecimal qty = getOrderQty(order);

		return getConfigBomFilterStr(expandtime, configedCode.getLong("id"), qty, isNeedProRoute);
	}

	public static String getConfigBomFilterStr(Date expandtime, Long configedCodeId, BigDecimal qty,
											   boolean isNeedProRoute) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Example: config code id 1001, quantity 5.00 and route flag false give
		// "1001-5.00-<yyyy-MM-dd>-false". BigDecimal.toString keeps the scale, so quantities 5 and
		// 5.00 give different keys.
		return configedCodeId + "-" + qty + "-" + sdf.format(expandtime) + "-" + isNeedProRoute;
	}

	/**
	 * An empty filter or "[]" returns "" without calling the service; otherwise the raw string
	 * from allLevelForwardSearch is returned unparsed.
	 */
	public static String getQueryDataRes(String filterStr) {
		if ("".equals(filterStr) || "[]".equals(filterStr)) {
			return "";
		}
		long startdate = System.currentTimeMillis();
		logger.info("调用微服务获取BOM数据开始,传入参数：" + filterStr);
		String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"allLevelForwardSearch", new Object[]{filterStr});
		long costTime = System.currentTimeMillis() - startdate;
		logger.info("调用微服务获取BOM数据结束--------------cost:" + costTime + "ms");
		logger.info("调用微服务获取BOM result--------------:" + bomResult);
		return bomResult;
	}

	/**
	 * Calls bomExpandForMulType and expects a JSON array whose first element holds success, msg
	 * and dataKey, while the rows themselves wait in the distributed cache under dataKey. On
	 * success it maps planOrderId to dataKey in orderBomMap and dataKey to the rows in
	 * bomResultMap. On an empty filter, an empty reply or a failure, both maps stay untouched.
	 */
	public static void getQueryDataResForMulType(String filterStr, long planOrderId,
												 Map<Long, String> orderBomMap,Map<String, String> bomResultMap) {
		if ("".equals(filterStr) || "[]".equals(filterStr)) {
			return ;
		}
		long startDate = System.currentTimeMillis();
		logger.info("调用微服务获取BOM数据开始,传入参数：" + filterStr);
		String bomResult = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
				"bomExpandForMulType", new Object[]{filterStr});
		long costTime = System.currentTimeMillis() - startDate;
		logger.info("调用微服务获取BOM数据结束--------------cost:" + costTime + "ms");
		logger.info("调用微服务获取BOM result--------------:" + bomResult);

		JSONArray resultArr = JSONObject.parseArray(bomResult);
		if (resultArr == null || resultArr.isEmpty()) {
			logger.info("调用展BOM服务(bomExpandForMulType)返回结果为空：" + bomResult);
			return;
		}

		JSONObject resultObj = resultArr.getJSONObject(0);
		boolean success = resultObj.getBoolean("success");
		if (!success) {
			logger.info("调用展BOM服务(bomExpandForMulType)失败：" + resultObj.getString("msg"));
			return;
		}

		//计算成功，从缓存中获取分录数据
		String dataKey = resultObj.getString("dataKey");
		// The rows are removed right after they are read, so from here on only bomResultMap holds
		// them and a second read of the same dataKey finds nothing.
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");
		String cacheData = (String) cache.get(dataKey);
		cache.remove(dataKey);

		//将返回的缓存key和cacheData存起来
		orderBomMap.put(planOrderId, dataKey);
		bomResultMap.put(dataKey, cacheData);
	}

	/**
	 * Reads the cached rows for the order's dataKey without removing them; an order with no entry
	 * in orderBomMap adds nothing.
	 */
	private static void addCacheToBomResultMap(DynamicObject planorder, Map<Long, String> orderBomMap, Map<String, String> bomResultMap) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mmc-fmm-bomsearch");
		Long orderId = planorder.getLong("id");
		String resStr = orderBomMap.get(orderId);
		if (StringUtils.isEmpty(resStr)) {
			return;
		}

		String res = (String) cache.get(resStr);
		bomResultMap.put(resStr, res);
	}

	/**
	 * Fills the caller's bomEntryIdSet, standQtyMap and requireQtyMap as a side effect and returns
	 * the BomBaseData list. The list is empty when the service gives no rows, because setResData
	 * is then skipped.
	 */
	public static List<BomBaseData> getBomChildEntryInfos(DynamicObject bomInfo, DynamicObject planorder,
														  Set<Long> bomEntryIdSet, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		JSONArray filterArray = new JSONArray(16);
		Map<Long, String> orderBomMap = new HashMap<>(16);

		List<BomBaseData> bomBaseDatas = new ArrayList<BomBaseData>(16);
		Map<String, String> bomResultCacheMap = new HashMap<>(1);

		setQueryData(filterArray, bomInfo, planorder);
		getQueryDataResForMulType(filterArray.toString(), planorder.getLong("id"), orderBomMap, bomResultCacheMap);


		if(!bomResultCacheMap.isEmpty()) {
			setResData(bomEntryIdSet, planorder, bomBaseDatas, orderBomMap, bomResultCacheMap, standQtyMap, requireQtyMap);
		}
		return bomBaseDatas;
	}

	/**
	 * The map key is the dataKey stored by getQueryDataResForMulType; without it nothing is added.
	 * The superbom path is taken only when isSuperBomExpand finds the "_bomtype" marker in the
	 * same map.
	 */
	private static void setResData(Set<Long> bomEntryIdSet, DynamicObject planorder,
								   List<BomBaseData> bomBaseDatas, Map<Long, String> orderBomMap,
								   Map<String, String> bomResultCacheMap, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		Long orderId = planorder.getLong("id");
		String resStr = orderBomMap.get(orderId);
		if (StringUtils.isEmpty(resStr)) {
			return;
		}
		if (isSuperBomExpand(planorder, bomResultCacheMap)) {
			Long proorpurorgId = planorder.getDynamicObject("proorpurorg").getLong("id");
			//过滤跳阶
			boolean showJump = true;
			setBomEntrys(resStr, bomEntryIdSet, bomBaseDatas, orderId, bomResultCacheMap, showJump, proorpurorgId);
		} else {
			DynamicObject supplyOrg = planorder.getDynamicObject("proorpurorg");
			// A missing supply org becomes 0 and is passed to the material plan lookup as is.
			long supplyOrgId = supplyOrg == null ? 0 : supplyOrg.getLong("id");
			setBbdList(resStr, bomEntryIdSet, bomBaseDatas, orderId, bomResultCacheMap, supplyOrgId, standQtyMap, requireQtyMap);

		}

	}

	/**
	 * Expects res to be a JSON object whose treeentryentity array holds the superbom tree. A parse
	 * error is logged and the method returns before anything is added to the set or the list.
	 */
	private static void setBomEntrys(String resStr, Set<Long> bomEntryIdSet, List<BomBaseData> bomBaseDatas,
									 Long orderId, Map<String, String> bomResultCacheMap, boolean showJump, Long proorpurorgId) {
		String res = bomResultCacheMap.get(resStr);
		if (StringUtils.isEmpty(res)) {
			return;
		}

		JSONObject resJsonObject = null;
		try {
			resJsonObject = JSONObject.parseObject(res);
		} catch (Exception e) {
			logger.error(e);
			logger.info("setBbdList-JSONObject.parseObject is error,resStr=" + resStr + ",res=" + res);
			return;
		}
		JSONArray resArray = resJsonObject.getJSONArray("treeentryentity");

		if (resArray != null) {
			for (int i = 0; i < resArray.size(); i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				// Rows with pid 0 are skipped, so only rows under a parent become entries.
				if (resJson.getLong("pid").equals(0L)) {
					continue;
				}
				BomBaseData bbd = getBomBaseDataNew(resJson, proorpurorgId);
				boolean isJump = (Boolean) resJson.get("entryisjumplevel");
				if (showJump || !isJump) {
					// The superbom entry id is collected alongside the data, so the set and the
					// list grow together.
					bomEntryIdSet.add(resJson.getLong("superbomentryid"));
					bomBaseDatas.add(bbd);
				}
			}

		}
	}

	/**
	 * Returns the pmaterial value parsed as a long, or 0 when the row has no pmaterial.
	 */
	private static Long getMaterialMftId(JSONObject resJson, Long productOrgId) {
		Long mftId = 0L;
		if (resJson.get("pmaterial") != null) {
			mftId = Long.parseLong(resJson.get("pmaterial").toString());
		}
		return mftId;
	}

	/**
	 * Expects res to be a JSON array of rows, each with entry_Id. Every row is added to the set
	 * and the list before quantities are computed over the same array.
	 */
	private static void setBbdList(String resStr, Set<Long> bomEntryIdSet, List<BomBaseData> bomBaseDatas,
								   Long orderId, Map<String, String> bomResultCacheMap,
								   long supplyOrgId, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		String res = bomResultCacheMap.get(resStr);
		if (StringUtils.isEmpty(res)) {
			return;
		}
		logger.info("调用微服务获取BOM resStr = " + resStr + ",res--------------:" + res);
		JSONArray resArray = JSONArray.parseArray(res);
		if (resArray != null) {
			for (int i = 0; i < resArray.size(); i++) {
				JSONObject resJson = (JSONObject) resArray.get(i);
				BomBaseData bomBaseData = getBomBaseData(resJson);
				bomEntryIdSet.add(resJson.getLong("entry_Id"));
				bomBaseDatas.add(bomBaseData);
			}
			calcStandQtyAndRequireQty(supplyOrgId, resArray, standQtyMap, requireQtyMap);
		}
	}

	/**
	 * Works in two passes. The first pass maps each row's own randomId segment to its entry id and
	 * collects unit and material ids for bulk loading. The second pass computes standard and
	 * required quantities. randomId is a dash-separated path: for "a-b-c" the row's own id is "c"
	 * and its parent is "b", while a plain "a" marks a first-level row.
	 */
	private static void calcStandQtyAndRequireQty(long supplyOrgId, JSONArray resArray,
												  Map<Long, BigDecimal> standQtyMap,
												  Map<Long, BigDecimal> requireQtyMap) {
		List<Long> entryUnitIdList = new ArrayList<>(10);
		List<Long> entryMaterialIdList = new ArrayList<>(10);
		Map<String, Long> randomIdEntryIdMap = new HashMap<>(resArray.size());
		for (int i = 0; i < resArray.size(); i++) {
			JSONObject resJson = resArray.getJSONObject(i);
			Long entryUnitId = resJson.getLong("entryunit");
			entryUnitIdList.add(entryUnitId);
			Long entryMaterialId = resJson.getLong("entrymaterialId");
			entryMaterialIdList.add(entryMaterialId);
			Long entryId = resJson.getLong("entry_Id");
			String randomId = resJson.getString("randomId");
			String[] splitRandomId = randomId.split("-");
			String curRandomId = splitRandomId[splitRandomId.length - 1];
			// Only the last segment is stored, so the second pass can find a parent's entry id
			// from the second-to-last segment of a child's path.
			randomIdEntryIdMap.put(curRandomId, entryId);
		}
		// 获取所有分录的精度舍入规则
		Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(entryUnitIdList.toArray(),
				"bd_measureunits");
		// 获取所有分录物料的物料计划信息
		Map<Object, DynamicObject> materialPlanMap = PlanOrderHelper.getMaterialInfos(entryMaterialIdList, supplyOrgId,
				"mpdm_materialplan", getMaterialPlanSelectFields(), false);
		// 精度
		Map<Long, Integer> precisionMap = new HashMap<>(unitMap.size());
		// 舍入规则
		Map<Long, Integer> roundModeMap = new HashMap<>(unitMap.size());
		for (DynamicObject unit : unitMap.values()) {
			long unitId = unit.getLong("id");
			int precision = unit.getInt("precision");
			// Starts from half-up rounding; the precisionaccount codes handled below replace it
			// per unit.
			int roundMode = BigDecimal.ROUND_HALF_UP;
			// 精度舍入规则：2直接舍去，3直接进位，其余四舍五入
			String precisionAccount = unit.getString("precisionaccount");
			if ("2".equals(precisionAccount)) {
				roundMode = BigDecimal.ROUND_DOWN;
			} else if ("3".equals(precisionAccount)) {
				roundMode = BigDecimal.ROUND_UP;
			}
			precisionMap.put(unitId, precision);
			roundModeMap.put(unitId, roundMode);
		}
		for (int i = 0; i < resArray.size(); i++) {
			JSONObject resJson = resArray.getJSONObject(i);
			Long entryId = resJson.getLong("entry_Id");
			String randomId = resJson.getString("randomId");
			String[] splitRandomId = randomId.split("-");
			boolean isFirstLevel = splitRandomId.length == 1;
			// The parent segment is read only for deeper rows; first-level rows use the empty
			// string and never look it up.
			String parentRandomId = isFirstLevel ? "" : splitRandomId[splitRandomId.length - 2];
			Long entryMaterialId = resJson.getLong("entrymaterialId");
			// 标准用量类型
			String entryQtyType = resJson.getString("entryqtytype");
			BigDecimal entryqtynumerator = resJson.getBigDecimal("entryqtynumerator");
			BigDecimal entryqtydenominator = resJson.getBigDecimal("entryqtydenominator");
			BigDecimal entryScrapRate = resJson.getBigDecimal("entryscraprate");
			if (entryScrapRate == null) {
				logger.info("bomEntryId[{}]未取到变动损耗率，设置默认值为0", entryId);
				entryScrapRate = BigDecimal.ZERO;
			}
			BigDecimal entryFixScrap = resJson.getBigDecimal("entryfixscrap");
			if (entryFixScrap == null) {
				logger.info("bomEntryId[{}]未取到固定损耗，设置默认值为0", entryId);
				entryFixScrap = BigDecimal.ZERO;
			}
			// 基本单位
			Long entryUnitId = resJson.getLong("entryunit");
			// 获取分录数量的精度
			Integer precision = precisionMap.getOrDefault(entryUnitId, 2);
			// 获取分录数量的舍入模式，默认四舍五入
			Integer roundMode = roundModeMap.getOrDefault(entryUnitId, BigDecimal.ROUND_HALF_UP);
			BigDecimal standQty;
			if(isFirstLevel){
				// First-level rows take commonused as is, only rescaled. Example: 1.2345 at
				// precision 2 with ROUND_DOWN gives 1.23.
				standQty = resJson.getBigDecimal("commonused");
				standQty = standQty.setScale(precision,roundMode);
			}else{
				// 获取父级物料需求用量
				Long parentEntryId = randomIdEntryIdMap.get(parentRandomId);
				// The parent's required quantity comes from requireQtyMap, which this loop fills
				// in array order. A parent row must therefore appear before its children for its
				// value to be present.
				BigDecimal parentRequireQty = requireQtyMap.get(parentEntryId);
				// 按父级需求用量计算当前物料的标准用量
				standQty = PlanOrderHelper.calculateStandQty(precision, roundMode, entryQtyType, BigDecimal.ONE, parentRequireQty, entryqtynumerator, entryqtydenominator);
			}
			standQtyMap.put(entryId, standQty);
			// 计算当前物料的需求用量
			// 损耗率取整公式默认为B
			String wastageRateFormula = "B";
			DynamicObject entryMaterialPlan = materialPlanMap.get(entryMaterialId);
			if (entryMaterialPlan != null) {
				// 获取物料计划默认的损耗率取整公式
				String formula = entryMaterialPlan.getString("wastagerateformula");
				if (StringUtils.isNotEmpty(formula)) {
					wastageRateFormula = formula;
				}
			}
			// The required quantity is stored under the entry id so that deeper rows can use it as
			// their parent quantity when they are reached.
			BigDecimal requireQty = PlanOrderHelper.calculateDemadQty(wastageRateFormula, precision, roundMode, true, standQty, entryScrapRate, entryFixScrap);
			requireQtyMap.put(entryId, requireQty);
		}
	}

	/**
	 * Field list for the mpdm_materialplan lookup; of these, only wastagerateformula is read in
	 * this code.
	 */
	private static String getMaterialPlanSelectFields(){
		return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime,postprocessingtime,supplynetwork";
	}
	/**
	 * Maps one ordinary row to BomBaseData, keyed by entry_Id and id. Optional fields are set only
	 * when present.
	 */
	public static BomBaseData getBomBaseData(JSONObject resJson) {
		BomBaseData bbd = new BomBaseData();
		bbd.setBomEntryId(resJson.getLong("entry_Id"));
		bbd.setBomId(resJson.getLong("id"));
		bbd.setQtydenominator(resJson.get("entryqtydenominator"));
		bbd.setQtynumerator(resJson.get("entryqtynumerator"));
		bbd.setQtytype(resJson.get("entryqtytype"));
		//实体物料分录数量
		if ("true".equals(resJson.get("issolid"))) {
			bbd.setQtytype("B");
		}
		bbd.setScraprate(resJson.get("entryscraprate"));
		bbd.setFixscrap(resJson.get("entryfixscrap"));
		if (resJson.get("entryisjumplevel") != null) {
			bbd.setIsJump(resJson.getBoolean("entryisjumplevel"));
		}
		if (resJson.get("materialId") != null) {
			bbd.setPMaterial(resJson.getLong("materialId"));
		}
		if (resJson.get("entrymaterialId") != null) {
			bbd.setMaterilID(resJson.getLong("entrymaterialId"));
		}
		//业务分录数量
		if(resJson.get("workentryqty") != null) {
			BigDecimal workEntryQty = new BigDecimal(resJson.get("workentryqty").toString());
			if(workEntryQty.compareTo(BigDecimal.ZERO) != 0) {
				bbd.setQtynumerator(workEntryQty);
			}
		}
		// 工作中心
		if (resJson.get("workcenter") != null) {
			bbd.setWorkCenterId(Long.parseLong(resJson.get("workcenter").toString()));
		}
		// 工位
		if (resJson.get("workstation") != null) {
			bbd.setWorkStationId(Long.parseLong(resJson.get("workstation").toString()));
		}
		//配置码
		if(resJson.get("entryConfigCode") != null) {
			bbd.setConfigedCodeId(resJson.getLong("entryConfigCode"));
		}
		return bbd;
	}

	/**
	 * Maps one superbom row to BomBaseData, taking its ids from superbomentryid and superbomid.
	 * The numerator is decided in order: entryqtynumerator, then entryqty × denominator when
	 * entryqty is non-zero, then workentryqty when non-zero. Example: entryqty 2 and denominator 3
	 * give 6, but a workentryqty of 4 makes it 4.
	 */
	public static BomBaseData getBomBaseDataNew(JSONObject resJson, Long productOrgId) {
		BomBaseData bbd = new BomBaseData();
		bbd.setBomEntryId(resJson.getLong("superbomentryid"));
		bbd.setQtydenominator(resJson.get("entryqtydenominator"));
		bbd.setQtynumerator(resJson.get("entryqtynumerator"));
		bbd.setBomId(resJson.getLong("superbomid"));
		bbd.setQtytype(resJson.get("entryqtytype"));
		//实体物料分录数量
		if (resJson.get("issolid") != null && "true".equals(resJson.get("issolid").toString())) {
			bbd.setQtytype("B");
		}
		bbd.setScraprate(resJson.get("entryscraprate"));
		bbd.setFixscrap(resJson.get("entryfixscrap"));
		if (resJson.get("entryisjumplevel") != null) {
			bbd.setIsJump((Boolean) resJson.get("entryisjumplevel"));
		}

		bbd.setPMaterial(getMaterialMftId(resJson, productOrgId));
		bbd.setMaterilID(resJson.getLong("entrymaterial_id"));
		// Each row must carry configcode; its string form is parsed as a long.
		bbd.setConfigedCodeId(Long.parseLong(resJson.get("configcode").toString()));
		// 工作中心
		if (resJson.get("workcenter") != null) {
			bbd.setWorkCenterId(Long.parseLong(resJson.get("workcenter").toString()));
		}
		//基本单位业务分录数量
		if (resJson.get("entryqty") != null) {
			BigDecimal entryqty = new BigDecimal(resJson.get("entryqty").toString());
			if (entryqty.compareTo(BigDecimal.ZERO) != 0) {
				//算出基本单位业务分录数量
				BigDecimal entryqtydenominator = (BigDecimal) resJson.get("entryqtydenominator");
				bbd.setQtynumerator(entryqty.multiply(entryqtydenominator));
			}
		}
		//业务分录数量
		if (resJson.get("workentryqty") != null) {
			BigDecimal workEntryQty = new BigDecimal(resJson.get("workentryqty").toString());
			if (workEntryQty.compareTo(BigDecimal.ZERO) != 0) {
				bbd.setQtynumerator(workEntryQty);
			}
		}
		// 工位
		if (resJson.get("workstation") != null) {
			bbd.setWorkStationId(Long.parseLong(resJson.get("workstation").toString()));
		}
		return bbd;
	}

	/**
	 * Rebuilds the config key with the route flag false, the same key getExpandConfigBom marks
	 * through initBomExpandResult. It returns false for orders without a configured code and true
	 * only when the marker matches "superbom" ignoring case.
	 */
	public static boolean isSuperBomExpand(DynamicObject order, Map<String, String> bomResultCacheMap) {
		String resStr = getConfigBomFilterStrByOrderEntry(order, false);
		if (resStr == null || "".equals(resStr)) {
			return false;
		} else {
			String bomType = bomResultCacheMap.get(resStr + BOMTYPE_CHAR);
			return bomType != null && SUPERBOMEXPANDTYPE.equalsIgnoreCase(bomType);
		}
	}

	/**
	 * Config orders are keyed by their config string and expanded at once through
	 * initBomExpandResult. Other orders get a key from bom id, quantity, date and type, and are
	 * added to filterArray only when the "mpscmm-msplan-business" cache has no rows or holds "[]".
	 * In both cases the order id is mapped to its key, and the cached value is stored even when
	 * empty. A bom id of 0 adds nothing.
	 */
	private static void setQueryData(JSONArray filterArray, Map<Long, String> orderBomMap, DynamicObject bomInfo,
									 DynamicObject planorder, StringBuilder errInfo, Map<String, String> bomResultCacheMap) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mpscmm-msplan-business");
		Long bomId = bomInfo.getLong("id");
		if (bomId == 0L) {
			return;
		}
		Date expandtime = planorder.getDate("unfoldbomdate");
		if (isConfigBomInterface(planorder)) { // 配置模型单独处理
			orderBomMap.put(planorder.getLong("id"), getConfigBomFilterStrByOrderEntry(planorder, false));
			initBomExpandResult(planorder, bomResultCacheMap);
			return;
		}

		boolean showJump = true;
		String bomExpandType = showJump ? "E" : "D";
		BigDecimal orderQty = BigDecimal.ONE;
		// A zero order quantity is replaced by 1, both in the key and in the request.
		if (planorder.getBigDecimal("orderqty").compareTo(BigDecimal.ZERO) != 0) {
			orderQty = planorder.getBigDecimal("orderqty");
		}
		//获取字符串类型
		String resStr = getBomFilterStrType(bomId, orderQty, expandtime, bomExpandType);
		String res = (String) cache.get(resStr);
		//缓存中取不到时加入查询参数
		if (StringUtils.isEmpty(res) || "[]".equals(res)) {
			filterArray.add(getBomFilterJsonType(bomId, orderQty, expandtime, bomExpandType));
		}
		bomResultCacheMap.put(resStr, res);
		orderBomMap.put(planorder.getLong("id"), resStr);
	}

	/**
	 * Builds the single request object for bomExpandForMulType. A null bom gives id 0, which
	 * getMulBomJsonObjectParam leaves out. A zero order quantity becomes 1. The config code is
	 * sent only for materials whose configproperties is "2" and that carry a configured code. The
	 * aux property is sent only when set, and a missing supply org is sent as 0.
	 */
	private static void setQueryData(JSONArray filterArray, DynamicObject bom,DynamicObject planOrder){
		DynamicObject material = planOrder.getDynamicObject("material");
		Date unfoldBomDate = planOrder.getDate("unfoldbomdate");
		BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
		BigDecimal num = BigDecimal.ONE;
		if(orderQty.compareTo(BigDecimal.ZERO) != 0){
			num = orderQty;
		}
		long bomId = bom == null ? 0 : bom.getLong("id");
		long materialId = material == null ? 0 : material.getLong("id");
		Long configCodeId = null;
		String configProperties = material == null ? "" : material.getString(MATERIAL_CONFIGPROPERTIES);
		if("2".equals(configProperties)){
			DynamicObject configuredCode = planOrder.getDynamicObject("configuredcode");
			if(configuredCode != null){
				configCodeId = configuredCode.getLong("id");
			}
		}
		Long auxPropertyId = null;
		DynamicObject auxProperty = planOrder.getDynamicObject("auxproperty");
		if(auxProperty != null){
			auxPropertyId = auxProperty.getLong("id");
		}
		DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
		long supplyOrgId = supplyOrg == null ? 0 : supplyOrg.getLong("id");
		filterArray.add(getMulBomJsonObjectParam(bomId, unfoldBomDate, configCodeId, num, materialId, auxPropertyId, supplyOrgId));
	}

	/**
	 * Same request as getBomFilterJsonNew with the expansion type added, "E" or "D", matching the
	 * type part of the key from getBomFilterStrType.
	 */
	public static JSONObject getBomFilterJsonType(Long bomId, BigDecimal qty, Date expendbomtime, String type) {
		JSONObject filterJson = getBomFilterJsonNew(bomId, qty, expendbomtime);
		filterJson.put("type", type);
		return filterJson;
	}

	/**
	 * bomId is omitted when null or 0, and configcode and auxproperty when null. showtype is fixed
	 * to "E" and model to "model_mrp".
	 */
	private static JSONObject getMulBomJsonObjectParam(Long bomId, Date searchTime, Long configCodeId, BigDecimal num,
													   Long materialId, Long auxPropertyId, Long supplyOrgId) {
		JSONObject paramObject = new JSONObject();
		paramObject.put("org", supplyOrgId);
		if(bomId != null && bomId != 0){
			paramObject.put("bomId", bomId);
		}
		paramObject.put("materialid", materialId);
		paramObject.put("searchDate", searchTime);
		if(configCodeId != null){
			paramObject.put("configcode", configCodeId);
		}
		if(auxPropertyId != null){
			paramObject.put("auxproperty", auxPropertyId);
		}
		paramObject.put("num", num);
		paramObject.put("showtype", "E");
		paramObject.put("model", "model_mrp");
		return paramObject;
	}

	/**
	 * routeId is fixed to 0, matching the trailing "-0" in the keys built below.
	 */
	public static JSONObject getBomFilterJsonNew(Long bomId, BigDecimal qty, Date expendbomtime) {
		JSONObject filterJson = new JSONObject();
		filterJson.put("id", bomId);
		filterJson.put("num", qty);
		filterJson.put("time", expendbomtime);
		filterJson.put("routeId", 0L);
		return filterJson;
	}

	/**
	 * Example: bom 10, quantity 1 and type "E" give "10-1-<yyyy-MM-dd>-E-0". getBomFilterStr
	 * builds the same key with type "D".
	 */
	public static String getBomFilterStrType(Long bomId, BigDecimal qty, Date expandtime, String type) {
		return getBomFilterStrNew(bomId, qty, expandtime) + "-" + type + "-" + 0L;
	}

	public static String getBomFilterStr(Long bomId, BigDecimal qty, Date expandtime) {
		return getBomFilterStrNew(bomId, qty, expandtime) + "-D-" + 0L;
	}

	/**
	 * 获取唯一标识，同一标识只需要展开一次
	 */
	public static String getBomFilterStrNew(Long bomId, BigDecimal qty, Date expandtime) {
		// The key holds only the date part, so expansions on the same day with the same bom and
		// quantity share one key.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return bomId + "-" + qty + "-" + sdf.format(expandtime);
	}

	/**
	 * 单据体配置码没有时为空字符串，而不是null
	 *
	 * @param order
	 * @param isNeedProRoute 是否获取工艺
	 * @return
	 */
	public static String getConfigBomFilterStrByOrderEntry(DynamicObject order, boolean isNeedProRoute) {
		// Builds the same key as getConfigBomFilterStrByOrder; isSuperBomExpand and setQueryData
		// call it with the route flag false.
		DynamicObject configedCode = getOrderConfigCode(order);
		if (configedCode == null) {
			return "";
		}
		Date expandtime = getOrderBomExpandTime(order);
		BigDecimal qty = getOrderQty(order);

		return getConfigBomFilterStr(expandtime, configedCode.getLong("id"), qty, isNeedProRoute);
	}

	/**
	 * 初始化配置码展开结果
	 *
	 * @param order
	 * @param bomResultCacheMap
	 */
	public static void initBomExpandResult(DynamicObject order, Map<String, String> bomResultCacheMap) {
		// Expands the order's configured BOM without routing and leaves the result and the
		// superbom marker in bomResultCacheMap; the returned JSON is discarded. Configured code,
		// material and proorpurorg must all be non-null.
		DynamicObject configedCode = getOrderConfigCode(order);
		BigDecimal num = getOrderQty(order);
		DynamicObject proorpurorg = order.getDynamicObject("proorpurorg");
		DynamicObject material = order.getDynamicObject("material");
		getExpandConfigBom(getOrderBomExpandTime(order), false,
				configedCode.getLong("id"), num, bomResultCacheMap, material.getLong("id"), proorpurorg.getLong("id"));
	}

	/**
	 * Looks up the expansion in three places: first the caller's map, then the
	 * "mpscmm-msplan-business" distributed cache, then the configuration service. Hits in the
	 * distributed cache are copied into the map. A null map is replaced by a local one, so results
	 * then reach only the return value.
	 */
	public static JSONObject getExpandConfigBom(Date searchTime, boolean isNeedProRoute, Long configCodeId,
												BigDecimal qty, Map<String, String> bomResultCacheMap, Long materialId, Long orgId) {
		long startdate = System.currentTimeMillis();
		String resStr = getConfigBomFilterStr(searchTime, configCodeId, qty, isNeedProRoute);
		if (bomResultCacheMap == null) {
			bomResultCacheMap = new HashMap<>(16);
		}
		// The marker is written before any lookup, so the key is marked superbom even when the
		// expansion below returns null.
		bomResultCacheMap.put(resStr + BOMTYPE_CHAR, SUPERBOMEXPANDTYPE);
		String cacheValue = bomResultCacheMap.get(resStr);
		if (!StringUtils.isEmpty(cacheValue)) {
			long costTime = System.currentTimeMillis() - startdate;
			logger.info("mmc-getExpandConfigBom.....cost:" + costTime + "ms,from bomResultCacheMap");
			return JSONObject.parseObject(cacheValue);
		}
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("mpscmm-msplan-business");
		cacheValue = (String) cache.get(resStr);
		if (!StringUtils.isEmpty(cacheValue)) {
			bomResultCacheMap.put(resStr, cacheValue);

			long costTime = System.currentTimeMillis() - startdate;
			logger.info("mmc-getExpandConfigBom.....cost:" + costTime + "ms,from DistributeSessionlessCache");
			return JSONObject.parseObject(cacheValue);
		}

		JSONObject returnObject = expandConfigBom(searchTime, isNeedProRoute, configCodeId, qty, materialId, orgId);
		// A failed call returns null and caches nothing, so the next call with the same key asks
		// the service again.
		if (!"success".equalsIgnoreCase(returnObject.getString("status"))) {
			String errorInfo = returnObject.getString("msg");
			logger.info("-------------configBomExpad error:" + errorInfo + ",configCodeId=" + configCodeId);
			return null;
		}
		long costTime = System.currentTimeMillis() - startdate;
		logger.info("mmc-getExpandConfigBom.....cost:" + costTime + "ms,from mservice");
		// The service returns per-code results inside data, keyed by the config code id as a
		// string.
		JSONObject data = returnObject.getJSONObject("data").getJSONObject(String.valueOf(configCodeId));
		if ("failed".equalsIgnoreCase(data.getString("status"))) {
			String errorInfo = data.getString("msg");
			logger.info("-------------configBomExpad errorInfo:" + errorInfo + ",configCodeId=" + configCodeId);
			logger.info("-------------configBomExpad stackTrace:" + data.getString("StackTrace"));
			return null;
		}
		// Successful results go into both the caller's map and the distributed cache; the latter
		// expires after 600 seconds.
		bomResultCacheMap.put(resStr, data.toJSONString());
		// 放入分布式缓存
		cache.put(resStr, data.toJSONString(), 10 * 60);// 600秒
		return data;
	}

	/**
	 * 获取参数
	 *
	 * @param searchTime
	 * @param isNeedProRoute
	 * @param configCodeId
	 * @param num
	 * @param materialId
	 * @param orgId
	 * @return
	 */
	public static JSONObject getJsonObjectParam(Date searchTime, boolean isNeedProRoute, Long configCodeId,
												BigDecimal num, Long materialId, Long orgId) {

		// 配置码列表传入
		JSONObject configedCodeList = new JSONObject();
		// configCodeList holds the one config code id as a key with an empty value. With bomVer
		// null, model_pom, purchaseExpand false and the route flag, it forms the request body for
		// expandConfigBom.
		configedCodeList.put(configCodeId.toString(), "");

		JSONObject paramObject = new JSONObject();
		paramObject.put("org", orgId);
		paramObject.put("searchTime", searchTime);
		//不需要工艺BOM时，可以设置为false
		paramObject.put("isNeedProRoute", isNeedProRoute);
		paramObject.put("configCodeList", configedCodeList);
		paramObject.put("model", INTERFACE_MODEL);
		paramObject.put("matId", materialId);
		// BOM版本传空
		paramObject.put("bomVer", null);
		// 计划生产数量
		paramObject.put("num", num);
		// 是否用作采购展开
		paramObject.put("purchaseExpand", false);
		return paramObject;
	}
}

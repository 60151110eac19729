// Small working replacement of the PDM BOM search service: BOMSearchService, reached through DispatchServiceHelper.invokeBizService("mmc", "pdm", ...).
package kd.mmc.pdm.mservice;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;

public class BOMSearchServiceImpl {

	/** 展开结果所放的缓存区及保留秒数 */
	private static final String CACHE_REGION = "mmc-fmm-bomsearch";
	private static final int CACHE_TIMEOUT = 600;

	/**
	 * 多类型展开：每个请求（bomId，或 materialid + org + searchDate，num，showtype）一个结果，只展开跳层行的子项；
	 * 展开行放入缓存区 mmc-fmm-bomsearch 的新键下，结果为 {"success":true,"dataKey":键}，没有 BOM 时为 {"success":false,"msg":…}
	 */
	public String bomExpandForMulType(String filterStr) {
		JSONArray results = new JSONArray();
		for (Object item : JSONArray.parseArray(filterStr)) {
			JSONObject request = (JSONObject) item;
			Date date = dateOf(request, "searchDate");
			long orgId = request.getLongValue("org");
			DynamicObject bom = BomExpansion.findBom(request.getLongValue("bomId"), request.getLongValue("materialid"),
					orgId, date, 0L, request.getLongValue("configcode"), request.getLongValue("auxproperty"));
			JSONObject result = new JSONObject();
			if (bom == null) {
				result.put("success", false);
				result.put("msg", "没有找到可用的BOM：物料 " + request.getLongValue("materialid") + "，BOM "
						+ request.getLongValue("bomId"));
			} else {
				String dataKey = UUID.randomUUID().toString();
				CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION).put(dataKey,
						rows(bom, numOf(request), date, orgId, false, request.getString("showtype")).toJSONString(),
						CACHE_TIMEOUT);
				result.put("success", true);
				result.put("dataKey", dataKey);
			}
			results.add(result);
		}
		return results.toJSONString();
	}

	/**
	 * 全阶正查：按每个条件（id = BOM id、num、time、type、routeId）展开全部层级，
	 * 结果以条件键 id-num-yyyy-MM-dd-type-routeId 给出展开行（与多类型展开的行格式相同；没有 BOM 时为空数组）
	 */
	public String allLevelForwardSearch(String filterStr) {
		JSONObject result = new JSONObject();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (Object item : JSONArray.parseArray(filterStr)) {
			JSONObject filter = (JSONObject) item;
			Date date = dateOf(filter, "time");
			BigDecimal num = numOf(filter);
			DynamicObject bom = BomExpansion.findBom(filter.getLongValue("id"), 0L, 0L, date, 0L, 0L, 0L);
			String key = filter.getLongValue("id") + "-" + num + "-" + day.format(date) + "-" + filter.getString("type")
					+ "-" + filter.getLongValue("routeId");
			result.put(key, bom == null ? new JSONArray()
					: rows(bom, num, date, bom.getLong("createorg"), true, filter.getString("type")));
		}
		return result.toJSONString();
	}

	private static JSONArray rows(DynamicObject bom, BigDecimal num, Date date, long orgId, boolean allLevels,
			String type) {
		JSONArray rows = new JSONArray();
		for (BomExpansion.Line line : BomExpansion.expand(bom, num, date, orgId, allLevels, !"D".equals(type))) {
			JSONObject row = new JSONObject();
			row.put("entry_Id", line.entry.getLong("id"));
			row.put("id", line.bom.getLong("id"));
			row.put("materialId", line.bom.getLong("materialid"));
			row.put("entrymaterialId", line.materialId);
			row.put("entryunit", line.entry.getLong("entryunit"));
			row.put("randomId", line.path);
			line.putQuantities(row);
			row.put("commonused", line.qty);
			if (line.entry.getLong("entryconfiguredcode") != 0L) {
				row.put("entryConfigCode", line.entry.getLong("entryconfiguredcode"));
			}
			rows.add(row);
		}
		return rows;
	}

	private static Date dateOf(JSONObject request, String key) {
		Date date = request.getDate(key);
		return date == null ? new Date() : date;
	}

	private static BigDecimal numOf(JSONObject request) {
		BigDecimal num = request.getBigDecimal("num");
		return num == null ? BigDecimal.ONE : num;
	}
}

// Small working replacement of the PDM BOM search service: proConfigListQueryService, the configured-BOM expansion for work orders.
package kd.mmc.pdm.mservice;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class ProConfigListQueryServiceImpl {

	/**
	 * 工单取配置 BOM：请求 {org, searchTime, configCodeList:{配置码:""}, matId, num, …}；
	 * 答复 {status, data:{配置码:{status, treeentryentity:[产品行(pid 0), 展开行（跳层行的子项随后）…]}}}，配置码没有 BOM 时该码 status 为 failed
	 */
	public JSONObject getConfigBomForWorkOrder(String param) {
		JSONObject request = JSONObject.parseObject(param);
		JSONObject answer = new JSONObject();
		JSONObject configCodes = request.getJSONObject("configCodeList");
		long materialId = request.getLongValue("matId");
		if (configCodes == null || materialId == 0L) {
			answer.put("status", "failed");
			answer.put("msg", "缺少物料或配置码");
			return answer;
		}
		Date date = request.getDate("searchTime") == null ? new Date() : request.getDate("searchTime");
		BigDecimal num = request.getBigDecimal("num") == null ? BigDecimal.ONE : request.getBigDecimal("num");
		JSONObject data = new JSONObject();
		for (String configCode : configCodes.keySet()) {
			data.put(configCode, expand(Long.parseLong(configCode), materialId, request.getLongValue("org"), date, num));
		}
		answer.put("status", "success");
		answer.put("data", data);
		return answer;
	}

	private static JSONObject expand(long configCodeId, long materialId, long orgId, Date date, BigDecimal num) {
		JSONObject result = new JSONObject();
		DynamicObject bom = BomExpansion.findBom(0L, materialId, orgId, date, 0L, configCodeId, 0L);
		if (bom == null) {
			result.put("status", "failed");
			result.put("msg", "没有找到可用的BOM：物料 " + materialId + "，配置码 " + configCodeId);
			return result;
		}
		JSONArray rows = new JSONArray();
		JSONObject product = new JSONObject();
		product.put("id", BomExpansion.ROOT_TOKEN);
		product.put("pid", 0L);
		product.put("superbomid", bom.getLong("id"));
		product.put("entrymaterial_id", materialId);
		product.put("configcode", configCodeId);
		product.put("entryisjumplevel", false);
		rows.add(product);
		for (BomExpansion.Line line : BomExpansion.expand(bom, num, date, orgId, false, true)) {
			JSONObject row = new JSONObject();
			row.put("id", line.token);
			row.put("pid", line.parentToken);
			row.put("superbomentryid", line.entry.getLong("id"));
			row.put("superbomid", line.bom.getLong("id"));
			row.put("entrymaterial_id", line.materialId);
			row.put("pmaterial", line.bom.getLong("materialid"));
			row.put("configcode", line.entry.getLong("entryconfiguredcode"));
			line.putQuantities(row);
			rows.add(row);
		}
		result.put("status", "success");
		result.put("treeentryentity", rows);
		return result;
	}
}

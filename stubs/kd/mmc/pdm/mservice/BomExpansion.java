// Small working replacement of the PDM BOM search service: finds a manufacturing BOM (pdm_mftbom) in the store and expands it.
package kd.mmc.pdm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * BOM 查找与逐级展开（父项在前）；各服务按自己的格式输出展开行
 */
final class BomExpansion {

	static final String BOM = "pdm_mftbom";
	/** 产品本身的行号，展开行从 2 起编号 */
	static final long ROOT_TOKEN = 1L;

	private BomExpansion() {
	}

	/**
	 * 已审核、可用的 BOM：有 bomId 时取该 BOM；否则按物料匹配，版本在日期内有效（或空白版本），
	 * 配置码、辅助属性为空或与请求相同，依次优先：指定配置码、指定辅助属性、本组织创建、生效日期最近、id 最小
	 */
	static DynamicObject findBom(long bomId, long materialId, long orgId, Date date, long versionId, long configCodeId,
			long auxPropertyId) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", "1"));
		if (bomId != 0L) {
			filters.add(new QFilter("id", "=", bomId));
		} else {
			filters.add(new QFilter("materialid", "=", materialId));
			filters.add(BaseDataServiceHelper.getBaseDataFilter(BOM, orgId));
			filters.add(new QFilter("configuredcode", "in", Arrays.asList(0L, configCodeId)));
			filters.add(new QFilter("auxproperty", "in", Arrays.asList(0L, auxPropertyId)));
			if (versionId != 0L) {
				filters.add(new QFilter("version", "=", versionId));
			}
		}
		List<DynamicObject> boms = new ArrayList<>();
		for (DynamicObject bom : BusinessDataServiceHelper.load(BOM, "id", filters.toArray(new QFilter[0]))) {
			DynamicObject version = bom.getDynamicObject("version");
			if (bomId != 0L || version == null
					|| within(date, version.getDate("effectdate"), version.getDate("invaliddate"))) {
				boms.add(bom);
			}
		}
		if (boms.isEmpty()) {
			return null;
		}
		boms.sort(Comparator.comparingLong(bom -> bom.getLong("id")));
		return Collections.max(boms, Comparator.comparing((DynamicObject bom) -> bom.getLong("configuredcode") != 0L)
				.thenComparing(bom -> bom.getLong("auxproperty") != 0L)
				.thenComparing(bom -> bom.getLong("createorg") == orgId)
				.thenComparingLong(bom -> {
					DynamicObject version = bom.getDynamicObject("version");
					Date effect = version == null ? null : version.getDate("effectdate");
					return effect == null ? Long.MIN_VALUE : effect.getTime();
				}));
	}

	/**
	 * 展开：日期内有效的分录逐行给出，子项物料有自己的 BOM 时紧随其后展开；allLevels 为否时只展开跳层行。
	 * showJump 为否（展开类型 D）时跳层行本身不给出，其子项挂在跳层行的上级下
	 */
	static List<Line> expand(DynamicObject bom, BigDecimal num, Date date, long orgId, boolean allLevels,
			boolean showJump) {
		List<Line> lines = new ArrayList<>();
		Set<Long> materials = new HashSet<>();
		materials.add(bom.getLong("materialid"));
		expand(bom, num, date, orgId, null, allLevels, showJump, materials, lines);
		return lines;
	}

	private static void expand(DynamicObject bom, BigDecimal parentQty, Date date, long orgId, Line parent,
			boolean allLevels, boolean showJump, Set<Long> materials, List<Line> lines) {
		for (DynamicObject entry : bom.getDynamicObjectCollection("entry")) {
			if (!within(date, entry.getDate("entryvaliddate"), entry.getDate("entryinvaliddate"))) {
				continue;
			}
			Line line = new Line(bom, entry, parent, lines.size() + ROOT_TOKEN + 1, parentQty);
			boolean jump = entry.getBoolean("entryisjumplevel");
			boolean shown = showJump || !jump;
			if (shown) {
				lines.add(line);
			}
			// 物料已在上级路径中（循环 BOM）时不再展开
			if ((allLevels || jump) && materials.add(line.materialId)) {
				DynamicObject child = findBom(0L, line.materialId, orgId, date, entry.getLong("entryversion"),
						entry.getLong("entryconfiguredcode"), entry.getLong("entryauxproperty"));
				if (child != null) {
					expand(child, line.qty, date, orgId, shown ? line : parent, allLevels, showJump, materials,
							lines);
				}
				materials.remove(line.materialId);
			}
		}
	}

	private static boolean within(Date date, Date from, Date to) {
		return (from == null || !date.before(from)) && (to == null || !date.after(to));
	}

	/** 一行展开结果 */
	static final class Line {
		/** 所在 BOM 与其分录 */
		final DynamicObject bom;
		final DynamicObject entry;
		/** 行号与上级行号（第一层为产品本身的行号） */
		final long token;
		final long parentToken;
		/** 行号路径，上级在前，以 - 连接 */
		final String path;
		/** 子项物料（bd_material） */
		final long materialId;
		/** 用量分子、分母、固定损耗：阶梯用量按上级数量取定 */
		final BigDecimal numerator;
		final BigDecimal denominator;
		final BigDecimal fixScrap;
		/** 整批的标准用量（不含损耗） */
		final BigDecimal qty;

		Line(DynamicObject bom, DynamicObject entry, Line parent, long token, BigDecimal parentQty) {
			this.bom = bom;
			this.entry = entry;
			this.token = token;
			this.parentToken = parent == null ? ROOT_TOKEN : parent.token;
			this.path = parent == null ? String.valueOf(token) : parent.path + "-" + token;
			long material = entry.getLong("entrymaterialid");
			if (material == 0L && entry.getDynamicObject("entrymaterial") != null) {
				material = entry.getDynamicObject("entrymaterial").getLong("masterid");
			}
			this.materialId = material;
			String qtyType = entry.getString("entryqtytype");
			BigDecimal num = entry.getBigDecimal("entryqtynumerator");
			BigDecimal den = entry.getBigDecimal("entryqtydenominator");
			BigDecimal fix = entry.getBigDecimal("entryfixscrap");
			if ("C".equals(qtyType)) {
				for (DynamicObject step : entry.getDynamicObjectCollection("qtyentry")) {
					if (parentQty.compareTo(step.getBigDecimal("qtyentrybatchstartqty")) >= 0
							&& parentQty.compareTo(step.getBigDecimal("qtyentrybatchendqty")) <= 0) {
						num = step.getBigDecimal("qtyentryqtynumerator");
						den = step.getBigDecimal("qtyentryqtydenominator");
						fix = step.getBigDecimal("qtyentryfixscrap");
						break;
					}
				}
			}
			this.numerator = num;
			this.denominator = den;
			this.fixScrap = fix;
			BigDecimal qty = ("B".equals(qtyType) ? num : parentQty.multiply(num)).divide(den, 10, RoundingMode.HALF_UP)
					.stripTrailingZeros();
			this.qty = qty.scale() < 0 ? qty.setScale(0) : qty;
		}

		/** 两种展开结果共有的用量各项：用量类型、分子、分母、损耗率、固定损耗、跳层 */
		void putQuantities(JSONObject row) {
			row.put("entryqtytype", entry.getString("entryqtytype"));
			row.put("entryqtynumerator", numerator);
			row.put("entryqtydenominator", denominator);
			row.put("entryscraprate", entry.getBigDecimal("entryscraprate"));
			row.put("entryfixscrap", fixScrap);
			row.put("entryisjumplevel", entry.getBoolean("entryisjumplevel"));
		}
	}
}

package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.common.cache.PLanOrderCache;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.BomBaseData;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.util.LocalDateUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 计划建议投放辅助类
 *
 */
public class PlanOrderHelper {

	/**
	 * Entity key used for BOM queries, both the single BOM load in getBomByOrgAndVersion and the
	 * flat entry query in buildBomEntryInfo.
	 */
	private static final String BOM_KEY = "pdm_mftbom";
	private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog"; // 投放日志
	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance;
	 * formatDateTime uses it to build the string keys of the date/index maps produced by
	 * getWorkDate.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Field keys read from a material object by dealAuxptyEntry and getAuxptyEntryMust; they must
	 * match the material entity's field names.
	 */
	private final static String AUXPTYENTRY = "auxptyentry";
	private final static String ISUSEAUXPTY = "isuseauxpty";
	private final static String ISAFFECTPLAN = "isaffectplan";
	private final static String AUXPTY="auxpty";
	private final static String BD_AUXPROPERTY="bd_auxproperty";
	/**
	 * Separator joining creating-org pk and material pk in getDataByCreateOrgData;
	 * getMaterialMftInfos and getMaterialInfos rebuild the same "org_material" key for lookups, so
	 * both sides must use this constant.
	 */
	private final static String _SPLIT_ = "_";
	static private final Log log = LogFactory.getLog(PlanOrderHelper.class);

	/**
	 * Same as the full overload with half-up rounding.
	 */
	public static BigDecimal calculateStandQty(int precision, String qtyType, BigDecimal useratio, BigDecimal orderQty,
			BigDecimal qtynumerator, BigDecimal qtydenominator) {
		return calculateStandQty(precision, BigDecimal.ROUND_HALF_UP, qtyType, useratio, orderQty, qtynumerator,
				qtydenominator);
	}

	/**
	 * 计算标准用量
	 * 
	 * @param precision
	 * @param roundingMode
	 * @param qtyType
	 * @param useratio
	 * @param orderQty
	 * @param qtynumerator
	 * @param qtydenominator
	 * @return
	 */
	public static BigDecimal calculateStandQty(int precision, int roundingMode, String qtyType, BigDecimal useratio,
			BigDecimal orderQty, BigDecimal qtynumerator, BigDecimal qtydenominator) {
		// Starting at zero means any quantity type other than "A", "B" or "C" (including null)
		// yields a standard quantity of zero.
		BigDecimal standQty = BigDecimal.ZERO;
		// For types "A" and "C" the usage scales with the order quantity: orderQty × useratio ×
		// numerator ÷ denominator, rounded once at the end. Example: order 10, ratio 1, numerator
		// 3, denominator 2, precision 2 gives 15.00. A zero denominator makes BigDecimal.divide
		// throw ArithmeticException.
		if (StringUtils.equals(qtyType, "A") || StringUtils.equals(qtyType, "C")) {
			standQty = orderQty.multiply(useratio).multiply(qtynumerator).divide(qtydenominator, precision,
					roundingMode);
		} else if (StringUtils.equals(qtyType, "B")) {
			// Type "B" ignores the order quantity, so the result is a per-order fixed amount:
			// useratio × numerator ÷ denominator, e.g. 1 × 3 ÷ 2 = 1.50.
			standQty = useratio.multiply(qtynumerator).divide(qtydenominator, precision, roundingMode);
		}
		return standQty;
	}

	/**
	 * 计算需求用量
	 * 
	 * @param wastagerateformula
	 * @param precision
	 * @param isconsiderloss
	 * @param standqty
	 * @param scraprate
	 * @param fixscrap
	 * @return
	 */
	public static BigDecimal calculateDemadQty(String wastagerateformula, int precision, boolean isconsiderloss,
			BigDecimal standqty, BigDecimal scraprate, BigDecimal fixscrap) {
		// Same as the full overload with half-up rounding.
		return calculateDemadQty(wastagerateformula, precision, BigDecimal.ROUND_HALF_UP, isconsiderloss, standqty,
				scraprate, fixscrap);
	}

	/**
	 * 计算需求用量
	 * 
	 * @param wastagerateformula
	 * @param precision
	 * @param isconsiderloss
	 * @param standqty
	 * @param scraprate
	 * @param fixscrap
	 * @return
	 */
	public static BigDecimal calculateDemadQty(String wastagerateformula, int precision, int roundMode,
			boolean isconsiderloss, BigDecimal standqty, BigDecimal scraprate, BigDecimal fixscrap) {
		// Starting from the standard quantity means that without loss, or with a formula other
		// than "A" or "B", the result is just the standard quantity rescaled to the precision.
		BigDecimal demandQty = standqty;
		if (isconsiderloss) {
			if (StringUtils.equals("A", wastagerateformula)) {
				// Formula "A" grosses up by the yield: standard 100, scrap rate 0.2, fixed scrap 5
				// gives 100 ÷ 0.8 + 5 = 130. A scrap rate of exactly 1 makes the divisor zero and
				// throws ArithmeticException.
				demandQty = standqty.divide(BigDecimal.ONE.subtract(scraprate), precision, roundMode).add(fixscrap);
			} else if (StringUtils.equals("B", wastagerateformula)) {
				// Formula "B" adds the rate on top: standard 100, rate 0.2, fixed scrap 5 gives
				// 100 × 1.2 + 5 = 125; this branch is only rounded by the setScale below.
				demandQty = standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
			}
		}
		// Final rounding applies to every branch, so the returned scale always equals the
		// requested precision.
		demandQty = demandQty.setScale(precision, roundMode);
		return demandQty;
	}


	/**
	 * 获取bom的ID和子分录list
	 * 
	 * @param planOrder 计划订单
	 * @param orgId     组织ID
	 * @return list
	 */
	public static Tuple<Long, List<DynamicObject>> getBomAndChildEntryInfo(DynamicObject planOrder, Long orgId,Map<String,Date> requireDateMap, Date requireDate,
																			Map<Long,BigDecimal> standQtyMap,Map<Long,BigDecimal> requireQtyMap) {		
		//调用bom接口批量递归
		Set<Long> bomEntryIdSet = new HashSet<>(16);
		// bomEntryIdSet starts empty and is later used as the "in" filter of the entry query, so
		// only entry ids the util adds to it can be loaded.
		List<BomBaseData> bomBaseDataList = PlanOrderBomEntryUtil.getBomChildEntryInfos(null, planOrder, bomEntryIdSet,
				standQtyMap,requireQtyMap);
		final DynamicObject material = planOrder.getDynamicObject("material");
		final long materialId = material.getLong("id");
		
		//获取有效版本的id
		Long bomId = 0l;
		for(BomBaseData bomBaseData :bomBaseDataList) {
			Long pMaterialId = bomBaseData.getPMaterialid();
			if (pMaterialId.longValue() == materialId && bomBaseData.getBomId()!=null) {
				bomId = bomBaseData.getBomId();
				break;
			}
		}
		
		// Seeds the top requirement date under the BOM id string, because buildBomEntryInfo reads
		// every row's base date from this key; with no matching row the key is "0".
		requireDateMap.put(bomId.toString(), requireDate);
		
		List<DynamicObject> bomEntryList = buildBomEntryInfo(orgId, bomId, bomBaseDataList, bomEntryIdSet,
				requireDateMap);
		
		return new Tuple<Long, List<DynamicObject>>(bomId, bomEntryList);
	}

	/**
	 * 获取BOM 子分录信息
	 * 
	 * @param bomInfo
	 * @param qty
	 * @param expendbomtime
	 * @param orgId
	 * @param requireDateMap
	 * @return
	 */
	public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bomInfo,DynamicObject planorder, BigDecimal qty,
			Date expendbomtime, Long orgId, Map<String, Date> requireDateMap,
			Map<Long,BigDecimal> standQtyMap,Map<Long,BigDecimal> requireQtyMap) {
		if (bomInfo == null) {
			return null;
		}
		Long bomid = bomInfo.getLong("id");

		//调用bom接口批量递归
		Set<Long> bomEntryIdSet = new HashSet<>(16);
		List<BomBaseData> bomBaseDataList = PlanOrderBomEntryUtil.getBomChildEntryInfos(bomInfo, planorder, bomEntryIdSet,
				standQtyMap,requireQtyMap);

		return buildBomEntryInfo(orgId, bomid, bomBaseDataList, bomEntryIdSet,
				requireDateMap);
	}

	/**
	 * 构建bom子分录信息
	 * 
	 * @param orgId
	 * @param bomId
	 * @param bomBaseDataList
	 * @param bomEntryIdSet
	 * @param requireDateMap
	 * @return
	 */
	private static List<DynamicObject> buildBomEntryInfo(Long orgId, Long bomId,
			List<BomBaseData> bomBaseDataList, Set<Long> bomEntryIdSet, Map<String, Date> requireDateMap) {
		List<DynamicObject> returnColl = new ArrayList<>(bomBaseDataList.size());
		// A flat query returns one row per entry with keys prefixed "entry.", which is why every
		// read and write below uses names such as "entry.id"; the field list comes from
		// selectBOMEntryPropertites and must contain each key used here.
		DynamicObjectCollection bomEntryList = QueryServiceHelper.query(BOM_KEY, selectBOMEntryPropertites(),
				new QFilter[] { new QFilter("entry.id", "in", bomEntryIdSet) });

		Map<Long, DynamicObject> bomEntryMap = new HashMap<Long, DynamicObject>(bomEntryList.size());
		for (DynamicObject bomEntry : bomEntryList) {
			bomEntryMap.put(bomEntry.getLong("entry.id"), bomEntry);
		}

		CloneUtils cloneUtils = new CloneUtils(false, false);

		for (BomBaseData bomBaseData : bomBaseDataList) {
			Long entryId = bomBaseData.getBomEntryId();
			// Every row starts from the date stored under the top BOM id, not its parent entry's
			// date, so lead times do not accumulate level by level; each entry is offset once from
			// the BOM's date.
			Date reqDate = requireDateMap.get(bomId.toString());

			DynamicObject bomentry = bomEntryMap.get(entryId);
			// When the entry has no material id, the id from BomBaseData is written onto a clone,
			// leaving the queried row in bomEntryMap as it was.
			if (bomentry.get("entry.entrymaterialid") == null
					|| bomentry.getLong("entry.entrymaterialid") == 0) {
				bomentry = (DynamicObject) cloneUtils.clone(bomentry);
				bomentry.set("entry.entrymaterialid", bomBaseData.getMaterilID());

			}
			// Trimmed material attribute, or null when absent; getReqDate uses it to choose
			// working-calendar days or plain calendar days.
			String materialattr = bomentry.get("entry.entrymaterialattr") == null ? null :
					bomentry.get("entry.entrymaterialattr").toString().trim();
			int leadtime = bomentry.getInt("entry.entryleadtime");
			reqDate = getReqDate(reqDate, leadtime, orgId, materialattr);

			// Configured code and numerator/denominator are overwritten with the values from
			// BomBaseData, so later quantity maths uses the util's figures rather than the stored
			// BOM ones.
			bomentry.set("entry.entryconfiguredcode", bomBaseData.getConfigedCodeId());
			bomentry.set("entry.entryqtydenominator", bomBaseData.getQtydenominator());
			bomentry.set("entry.entryqtynumerator", bomBaseData.getQtynumerator());
			// Each child's date is stored under its entry id string, which is how callers look up
			// the requirement date of a returned row.
			requireDateMap.put(entryId.toString(), reqDate);
			returnColl.add(bomentry);
		}
		return returnColl;
	}
	
	/**
	 * Older expansion that works on a loaded BOM object. It drops entries not valid at
	 * expendbomtime and converts stepped entries through changeLadToFix, then walks a worklist
	 * that dates each entry from its owning BOM's date plus lead time. Each entry flagged as
	 * jump-level (虚拟件) is expanded in place with the child BOM's valid entries. Every visited
	 * entry, jump-level ones included, is appended to the result in visiting order. The caller
	 * must seed requireDateMap with the top BOM id.
	 */
	public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bomInfo, BigDecimal qty,
			Date expendbomtime, Long orgId, Map<String, Date> requireDateMap) {
		if (bomInfo == null) {
			return null;
		}
		
		// Required quantity per entry pk string: changeLadToFix fills it for top-level entries and
		// the loop fills it for expanded children, and it is read back as the parent quantity when
		// a jump-level entry is expanded.
		Map<String, BigDecimal> qtyMapCache = new HashMap<>();
		DynamicObjectCollection bomEntrys = bomInfo.getDynamicObjectCollection("entry");
		List<DynamicObject> returnColl = new ArrayList<>(bomEntrys.size());
		Map<Object, BigDecimal> wastagerateMap = new HashMap<>(bomEntrys.size());
		// 判断子分录类型，若是阶梯用量,则根据批量 调整为固定用量分录数据
		changeLadToFix(bomEntrys, qty, expendbomtime, qtyMapCache, wastagerateMap);
		List<DynamicObject> loopBomEntryCollection = new ArrayList<>();

		// Works on a separate list so removing processed entries leaves bomEntrys itself intact
		// for the caller.
		loopBomEntryCollection.addAll((Collection<DynamicObject>) bomEntrys.clone());
		DynamicObjectCollection qtyentrys ;
		BigDecimal entryqtynumerator =BigDecimal.ZERO   ; // 分子
		BigDecimal entryqtydenominator = BigDecimal.ZERO; // 分母
		BigDecimal entryfixscrap ; // 固定损耗
		BigDecimal entryscraprate; // 损耗率
		BigDecimal qtyentrybatchstartqty = BigDecimal.ZERO; // 批量段起始数量
		BigDecimal qtyentrybatchendqty = BigDecimal.ZERO; //批量段结束数量
		BigDecimal entryqty ;
		BigDecimal parentqty ;
		String entryqtytype;
		DynamicObject materialInfo;
		DynamicObject version;
		DynamicObject childinfo = null;
		//无论多少层，逐层展开
		while (!loopBomEntryCollection.isEmpty()) {
			// The loop always processes the head, and children are inserted at index 1, so they
			// run right after their parent, giving depth-first order. With children X then Y the
			// list becomes [current, Y, X, ...], so siblings are visited in reverse order.
			DynamicObject loopBomEntryInfo = loopBomEntryCollection.get(0);			
			parentqty = qtyMapCache.get(loopBomEntryInfo.getPkValue().toString());
			entryqtytype = loopBomEntryInfo.get("entryqtytype") == null ? null : loopBomEntryInfo.get("entryqtytype").toString();	
			DynamicObject parent = (DynamicObject)loopBomEntryInfo.getParent();
			// The parent is the BOM owning this entry; for expanded children that is the child
			// BOM, whose id is seeded into requireDateMap below, so dates chain through the
			// levels.
			String bomid = parent != null ? parent.getPkValue().toString() : "";	
			Date reqDate = requireDateMap.get(bomid);
			String materialattr = loopBomEntryInfo.get("entrymaterialattr") == null ? null : loopBomEntryInfo.get("entrymaterialattr").toString().trim();
			int leadtime = loopBomEntryInfo.getInt("entryleadtime");		  
			reqDate = getReqDate(reqDate, leadtime, orgId, materialattr);
			
			// Stored under the entry pk so the entry's date is available to callers after
			// expansion.
			requireDateMap.put(loopBomEntryInfo.getPkValue().toString(), reqDate);
			// The current entry's ratio and scrap values are kept here because each expanded child
			// multiplies its own values by them.
			entryqtynumerator = loopBomEntryInfo.getBigDecimal("entryqtynumerator");
			entryqtydenominator = loopBomEntryInfo.getBigDecimal("entryqtydenominator");
			entryfixscrap = loopBomEntryInfo.getBigDecimal("entryfixscrap");
			entryscraprate = loopBomEntryInfo.getBigDecimal("entryscraprate");
			materialInfo =loopBomEntryInfo.getDynamicObject("entrymaterial");	
			version = (DynamicObject) loopBomEntryInfo.get("entryversion");		
			boolean isjumplevel = loopBomEntryInfo.getBoolean("entryisjumplevel");
			if (isjumplevel) {		
			    //虚拟件 坐标展开子分录	
				DynamicObject createorg = parent.getDynamicObject("createorg");
				 childinfo = getBomByOrgAndVersion(createorg.getPkValue(), version == null ? null : version.getPkValue(), materialInfo.getPkValue());
				// Only a child BOM with at least one entry is expanded; otherwise the jump-level
				// entry is returned alone.
				if (childinfo != null && childinfo.getDynamicObjectCollection("entry") != null
						&& !childinfo.getDynamicObjectCollection("entry").isEmpty()) {
					//设置子bom的要求时间，与父bom要求时间一致
					requireDateMap.put(childinfo.getPkValue().toString(), reqDate);
			
					DynamicObjectCollection childBomEntrys = childinfo.getDynamicObjectCollection("entry");
					
					for (DynamicObject childBomentryInfo : childBomEntrys) {
						// 判断子分录类型，若是阶梯用量,则根据批量 调整为固定用量分录数据
						Date entryvaliddate = childBomentryInfo.getDate("entryvaliddate");
						Date entryinvaliddate = childBomentryInfo.getDate("entryinvaliddate");
						// Only child entries valid at the expansion time are added to the
						// worklist; the others are skipped but stay in the child BOM's collection.
						if (expendbomtime.compareTo(entryvaliddate) >= 0 && expendbomtime.compareTo(entryinvaliddate) <=0) {
							DynamicObject unit = childBomentryInfo.getDynamicObject("entryunit");
							// Unit precision, or 2 when the unit or its precision is missing.
							int precision = unit == null ? 2 : unit.get("precision")==null?2:childBomentryInfo.getDynamicObject("entryunit").getInt("precision");
							// Default quantity is the child's own numerator ÷ denominator; it is
							// replaced below for non-fixed types, so a fixed ("B") child keeps
							// this per-unit ratio and is not multiplied by the batch.
							entryqty = childBomentryInfo.getBigDecimal("entryqtynumerator").divide(childBomentryInfo.getBigDecimal("entryqtydenominator"),precision,BigDecimal.ROUND_HALF_UP);
							entryqtytype = childBomentryInfo.get("entryqtytype") == null ? null : childBomentryInfo.get("entryqtytype").toString();
							
							// For stepped children the band is chosen by the parent entry's cached
							// quantity over a half-open range [start, end): with bands [0,100) and
							// [100,200), a parent quantity of 100 picks the second band.
							// changeLadToFix uses closed ranges instead.
							if (StringUtils.equals(entryqtytype, "C")) {
								qtyentrys = childBomentryInfo.getDynamicObjectCollection("qtyentry");								
								if(qtyentrys!=null && !qtyentrys.isEmpty()) {
									for (DynamicObject qtyentry : qtyentrys) {
										qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
										qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");

										if (parentqty.compareTo(qtyentrybatchstartqty) >= 0
												&& parentqty.compareTo(qtyentrybatchendqty) < 0) {
											childBomentryInfo.set("entryqtynumerator", qtyentry.getBigDecimal("qtyentryqtynumerator"));
											childBomentryInfo.set("entryqtydenominator", qtyentry.getBigDecimal("qtyentryqtydenominator"));
											childBomentryInfo.set("entryfixscrap", qtyentry.getBigDecimal("qtyentryfixscrap"));
											break;
										}
									}
								}															
							}
							// Non-fixed children compose their ratio with the parent's by
							// multiplying numerators and denominators. Example: parent 2/1, child
							// 3/4 gives 6/4 = 1.5 per top unit, so qty 10 yields 15. Fixed scrap
							// and scrap rate are multiplied by the parent's values in the same
							// way.
							if (!StringUtils.equals(entryqtytype, "B")) { // 非固定用量 分子分母乘以上级子分录的
								childBomentryInfo.set("entryqtynumerator",
										childBomentryInfo.getBigDecimal("entryqtynumerator").multiply(entryqtynumerator));
								childBomentryInfo.set("entryqtydenominator", childBomentryInfo
										.getBigDecimal("entryqtydenominator").multiply(entryqtydenominator));
								childBomentryInfo.set("entryfixscrap",
										childBomentryInfo.getBigDecimal("entryfixscrap").multiply(entryfixscrap));
								childBomentryInfo.set("entryscraprate",
										childBomentryInfo.getBigDecimal("entryscraprate").multiply(entryscraprate));
								entryqty = qty.multiply(childBomentryInfo.getBigDecimal("entryqtynumerator").divide(childBomentryInfo.getBigDecimal("entryqtydenominator"), precision, BigDecimal.ROUND_HALF_UP));
							}
							
							// Caching the child's quantity lets a deeper jump-level child read it
							// as its parent quantity.
							qtyMapCache.put(childBomentryInfo.getPkValue().toString(), entryqty);
							// 优先递归坐标
							loopBomEntryCollection.add(1, childBomentryInfo);
						}									
					}						
				}			
			}
			// The current entry is returned even when it was expanded; its children follow it in
			// the result because they are processed next.
			returnColl.add(loopBomEntryInfo);
			
			//循环使用，移除已处理数据
			loopBomEntryCollection.remove(loopBomEntryInfo);	
		}
		return  returnColl;
	}

	/**
	 * 获取BOM 子分录要求时间
	 * @param reqDate
	 * @param leadtime
	 * @param orgId
	 * @param materialattr
	 * @return
	 */
	public static Date getReqDate(Date reqDate, Integer leadtime, Long orgId, String materialattr) {
		if (leadtime == null || leadtime == 0) {
			return reqDate;
		}

		Date newDate = null;
		if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) // 核算工作日
		{
			newDate = getToWorkDate(leadtime, reqDate, orgId, materialattr);			
		} else {
			newDate = getDate(reqDate, leadtime);
		}

		
		reqDate = newDate == null ? getDate(reqDate, leadtime) : newDate;
		

		return reqDate;
	}

	/***
	 * 阶梯用量转固定用量
	 * 
	 * @param bomEntrys: 阶梯用量子分录
	 * @param qty:       批量
	 * @param expendbomtime:      时间
	 * @param qtyMapCache:需求批量map           
	 */
	private static void changeLadToFix(DynamicObjectCollection bomEntrys, BigDecimal qty, 
			Date expendbomtime,Map<String, BigDecimal> qtyMapCache, Map<Object, BigDecimal> wastagerateMap) {

		if (bomEntrys == null || bomEntrys.isEmpty())
			return;
		DynamicObjectCollection qtyentrys = null;
		BigDecimal entryqty;
		BigDecimal entryqtynumerator = BigDecimal.ZERO;
		BigDecimal entryqtydenominator = BigDecimal.ZERO;
		BigDecimal qtyentrybatchstartqty = BigDecimal.ZERO;
		BigDecimal qtyentrybatchendqty = BigDecimal.ZERO;
		List<DynamicObject> removecoll = new ArrayList<>();
		// 获取阶梯用量信息
		for (DynamicObject bomentry : bomEntrys) {
			// 1.计算时间段内的子分录
			Date entryvaliddate = bomentry.getDate("entryvaliddate");
			Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
			// A null expansion time or null valid-from date removes the entry, so a null
			// expendbomtime empties the whole collection and the expansion returns an empty list.
			if (null==expendbomtime || null==entryvaliddate || expendbomtime.compareTo(entryvaliddate) < 0 || expendbomtime.compareTo(entryinvaliddate) > 0) {
				removecoll.add(bomentry);
				continue;
			}
		
			DynamicObject unit = bomentry.getDynamicObject("entryunit");
			int precision = unit == null ? 2 : unit.get("precision")==null?2:bomentry.getDynamicObject("entryunit").getInt("precision");
			entryqtynumerator = bomentry.getBigDecimal("entryqtynumerator");
			entryqtydenominator = bomentry.getBigDecimal("entryqtydenominator");
			// The ratio is rounded before multiplying: 1/3 at precision 2 becomes 0.33, times 30
			// gives 9.90 rather than 10.
			entryqty = entryqtynumerator.divide(entryqtydenominator, precision, BigDecimal.ROUND_HALF_UP).multiply(qty);
			
			String entryqtytype = bomentry.get("entryqtytype")==null?null:bomentry.get("entryqtytype").toString();
			// 2.阶梯用量转固定用量
			if (StringUtils.equals(entryqtytype, "C")) {
				qtyentrys = bomentry.getDynamicObjectCollection("qtyentry");

				for (DynamicObject qtyentry : qtyentrys) {
					qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
					qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");

					// Both band ends are inclusive, so with bands [0,100] and [100,200] a batch of
					// exactly 100 takes the first band because the loop stops at the first match.
					if (qty.compareTo(qtyentrybatchstartqty) >= 0 && qty.compareTo(qtyentrybatchendqty) <= 0) {
						// 阶梯用量——》固定用量
						bomentry.set("entryqtynumerator", qtyentry.getBigDecimal("qtyentryqtynumerator"));
						bomentry.set("entryqtydenominator", qtyentry.getBigDecimal("qtyentryqtydenominator"));
						bomentry.set("entryfixscrap", qtyentry.getBigDecimal("qtyentryfixscrap"));
						entryqty = qty.multiply((qtyentry.getBigDecimal("qtyentryqtynumerator")
										.divide(qtyentry.getBigDecimal("qtyentryqtydenominator"), precision, BigDecimal.ROUND_HALF_UP)));
						break;
					}				
				}
							
			}
			qtyMapCache.put(bomentry.getPkValue().toString(), entryqty);
		}
		// Invalid entries are removed only after the loop, because removing while iterating the
		// collection would break the iteration.
		bomEntrys.removeAll(removecoll);

	}

	/**
	 * 计算标准用量 需求用量 损耗用量
	 * 
	 * @param entry
	 * @param newplanOrder
	 * @param oldentry
	 * @param i
	 * @param oldOrderQty
	 * @param newOrderQty
	 */
	public static void recalCulationQty(DynamicObject entry, DynamicObject newplanOrder, DynamicObject oldentry, int i,
			BigDecimal newOrderQty, BigDecimal oldOrderQty) {

		String wastagerateformula = entry.getString("wastagerateformula");
		// 精度
		int precision = 2;
		if (entry.getDynamicObject("entryunit") != null) {
			precision = entry.getDynamicObject("entryunit").get("precision") == null ? 2
					: entry.getDynamicObject("entryunit").getInt("precision");
		}
		String entryqtytype = entry.getString("entryqtytype");
		// 使用比例,默认为100%
		BigDecimal useratio = new BigDecimal("100").divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP);
		// 固定损耗率
		BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
		// 固定损耗量
		BigDecimal entryfixscrap = entry.getBigDecimal("entryfixscrap");
		// 分子
		BigDecimal entryqtynumerator = entry.getBigDecimal("entryqtynumerator");
		// 分母
		BigDecimal entryqtydenominator = entry.getBigDecimal("entryqtydenominator");
		// 标准用量
		BigDecimal entrystandqty = calculateStandQty(precision, entryqtytype, useratio, newOrderQty, entryqtynumerator,
				entryqtydenominator);

		// When the entry has a replacement plan and an old entry exists, the standard quantity is
		// scaled in proportion to the old one: old standard 20 for order 10, new order 15 gives
		// 30. A zero old order quantity throws ArithmeticException.
		DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
		if (entryreplaceplan != null && oldentry != null) {
			BigDecimal oldentrystandqty = oldentry.getBigDecimal("entrystandqty");
			entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, BigDecimal.ROUND_HALF_UP);
		}
		String entryrepmaterials = entry.getString("entryrepmaterials");
		// 需求用量
		BigDecimal entryrequireqty = calculateDemadQty(wastagerateformula, precision, true, entrystandqty, entryscraprate,
				entryfixscrap);
		BigDecimal entryrepqty = entry.getBigDecimal("entryrepqty");
		// With replacement materials and a positive replacement quantity, the demand is forced to
		// zero; loss is then negative, e.g. standard 30 gives loss −30.
		if (StringUtils.isNotBlank(entryrepmaterials) && BigDecimal.ZERO.compareTo(entryrepqty) < 0) {
			entryrequireqty = BigDecimal.ZERO;
		}
		entry.set("entrystandqty", entrystandqty);
		entry.set("entryrequireqty", entryrequireqty);
		// 损耗量
		BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
		entry.set("entrylossqty", entrylossqty);


	}

	/**
	 * 物料清单审核状态 有效的bom
	 * 
	 * @param orgPk          组织主键
	 * @param versionPK      物料清单版本
	 * @param materialpk     物料
	 * @return
	 */
	private static DynamicObject getBomByOrgAndVersion(Object orgPk, Object versionPK, Object materialpk) {
		if (orgPk == null || !(orgPk instanceof Long)) {
			return null;
		}
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(BOM_KEY, (Long) orgPk);
		// 版本
		QFilter qFilterBOMVersion = new QFilter("version", "is not null", versionPK);
		if (versionPK != null) {
			qFilterBOMVersion = new QFilter("version", "=", versionPK);
		}
		
		// 物料
		QFilter qFilterMater = new QFilter("material", "=", materialpk);
		// 状态
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		// 使用状态
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		return BusinessDataServiceHelper.loadSingle(BOM_KEY, selectBOMPropertites(),	new QFilter[] { qFilterBOMVersion, qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable });
	}

	/***
	 * 物料非核心信息都不用
	 * 
	 * @param materialId
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @return 
	 */
	public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entityKey, String selectFields,IPageCache page) {

		// Delegates with no material attribute, so collaborative parts are excluded by the
		// seven-argument overload.
		return getMaterialInfo(materialId,orgId,entityKey,selectFields,page,null);
	}
	

	/**
	 * Batch lookup of manufacturing info for several materials in one org; returns null for a null
	 * or empty list, org 0 or a blank entity key. Each material gets the record created by the org
	 * itself, or else the record with the smallest pk among that material's records. The caller's
	 * materialIds list is modified: resolved ids are removed.
	 */
	public static Map<Object, DynamicObject> getMaterialMftInfos(List<Long> materialIds, Long orgId, String entityKey, String selectFields) {
		// 非空判断
		if (materialIds == null || materialIds.size() == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
			return null;
		}
		Map<Object, DynamicObject> materialPlanMaps = new HashMap<>(materialIds.size());
		long starttime = System.currentTimeMillis();
		QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);

		DynamicObject[] data = BusinessDataServiceHelper.load(entityKey, selectFields, new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable });

		Map<Object, DynamicObject> datas = new HashMap<>(data.length);
		Map<Object, Map<Object, DynamicObject>> materialdatas = new HashMap<>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);

			DynamicObject material = dobj.getDynamicObject("masterid");
			// Records grouped per material pk so the fallback below can pick the smallest pk per
			// material.
			materialdatas.computeIfAbsent(material.getPkValue(), k -> new HashMap<>()).put(dobj.getPkValue(), dobj);
		}

		// 查询生产组织用的

		Map<String, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrgData(datas);
		for (Long materialId : materialIds) {

			// The key is orgId + "_" + materialId, matching the createorg pk + "_" + material pk
			// format built in getDataByCreateOrgData.
			DynamicObject materialPlan = createOrgMaterialInfoMap.get(orgId + _SPLIT_ + materialId);
			if (materialPlan == null) {
				continue;
			}
			materialPlanMaps.put(materialId, materialPlan);
		}

		// Side effect on the argument: after this call the caller's list keeps only materials
		// resolved by the fallback.
		materialIds.removeAll(materialPlanMaps.keySet());
		if(materialIds.size() == 0) 
		{
			return materialPlanMaps;
		}
		
		for (Long materialId : materialIds) {

			Map<Object, DynamicObject> map = materialdatas.get(materialId);
		
			// A material with no records at all gives getDataByIdMin(null), so a null value is
			// stored under its id.
			DynamicObject plan = PlanOrderHelper.getDataByIdMin(map);
			materialPlanMaps.put(materialId, plan);
		}
		
		long endtime = System.currentTimeMillis();
		// The timing log is only written when the fallback ran; the early return above skips it.
		log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时" + (endtime - starttime) + "ms");

		return materialPlanMaps;
	}

	/**
	 * Batch lookup of material plan info with three levels of precedence: the record created by
	 * the org itself, then an inventory-strategy plan from getInvLevels, then the smallest pk
	 * record. Phantom parts are always excluded and collaborative parts when the flag is set.
	 * Unlike getMaterialMftInfos, the caller's list is not changed; leftovers are tracked in
	 * surplusId.
	 */
	public static Map<Object, DynamicObject> getMaterialInfos(List<Long> materialIds, Long orgId, String entityKey, String selectFields,boolean isCheckCollaborativepart) {
		// 非空判断
		if (materialIds == null || materialIds.size() == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
			return null;
		}
		Map<Object, DynamicObject> materialPlanMaps = new HashMap<>(materialIds.size());
		long starttime = System.currentTimeMillis();
		QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = new QFilter("materialattr", "!=", MaterialAttrEnum.PHANTOMPART.getValue());
		// 协同件不查询物料信息
		if (isCheckCollaborativepart) {
			// and() extends the same filter object, so both material-attribute conditions apply
			// together.
			qFilterAttr.and("materialattr", "!=", MaterialAttrEnum.COLLABORATIVEPART.getValue());
		}
		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityKey, selectFields,
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable,qFilterAttr });

		Map<Object, Map<Object, DynamicObject>> materialdatas = new HashMap<>(datas.size());
		for (DynamicObject dobj : datas.values()) {
			DynamicObject material = dobj.getDynamicObject("masterid");
			materialdatas.computeIfAbsent(material.getPkValue(), k -> new HashMap<>()).put(dobj.getPkValue(), dobj);
		}

		// 查询生产组织用的
		Map<String, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrgData(datas);
		List<Long> surplusId = new ArrayList<>();
		for (Long materialId : materialIds) {
			DynamicObject materialPlan = createOrgMaterialInfoMap.get(orgId + _SPLIT_ + materialId);
			if (materialPlan == null) {
				surplusId.add(materialId);
				continue;
			}
			materialPlanMaps.put(materialId, materialPlan);
		}
		// Returns as soon as every material is resolved by its own org, skipping the
		// inventory-strategy query.
		if (surplusId.size() == 0)
			return materialPlanMaps;
		// 处理库存计划
		getInvLevels(surplusId, orgId, "msplan_invlevel", materialPlanMaps,isCheckCollaborativepart);
		// Only materials still unresolved after the inventory strategy reach the smallest-pk
		// fallback.
		surplusId.removeAll(materialPlanMaps.keySet());
		if (surplusId.size() == 0)
			return materialPlanMaps;
		// 兜底
		for (Long materialId : surplusId) {
			Map<Object, DynamicObject> map = materialdatas.get(materialId);
			DynamicObject plan = PlanOrderHelper.getDataByIdMin(map);
			materialPlanMaps.put(materialId, plan);
		}

		long endtime = System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时" + (endtime - starttime) + "ms");

		return materialPlanMaps;
	}

	/**
	 * Picks one inventory-strategy header of type "A" (the org's own, else the smallest pk),
	 * builds one InvLevel for the current time, and asks it for a plan per material. Only non-null
	 * plans are written into materialPlanMaps, so unresolved materials stay absent for the
	 * caller's fallback.
	 */
	private static void getInvLevels(List<Long> materialIds, Long orgId, String entityKey,
			Map<Object, DynamicObject> materialPlanMaps,boolean isCheckCollaborativepart) {
		if (materialIds == null || materialIds.size() == 0 || orgId == 0)
			return;
		Date date = new Date();
		QFilter qFilterType = new QFilter("type", "=", "A");
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;
		Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(entityKey, "id,createorg",
				new QFilter[] { qFilterType, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });

		DynamicObject plan = null;
		// 查询生产组织用的
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);
		DynamicObject invLevelData = createOrgMaterialInfoMap.get(orgId);
		if (invLevelData == null) {
			invLevelData = PlanOrderHelper.getDataByIdMin(data);
		}
		if (invLevelData != null) {
			InvLevel invLevel = new InvLevel(invLevelData.getPkValue(), date);

			for (Long materialId : materialIds) {
				plan = analysisInvLevel(invLevel, orgId, materialId, null,isCheckCollaborativepart);
				if (plan != null) materialPlanMaps.put(materialId, plan);
			}
		}

	}

	/***
	 * 物料非核心信息都不用
	 * 
	 * @param materialId
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @param page
	 * @return
	 */
	public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entityKey, String selectFields,
			IPageCache page, String materialattr) {
		return getMaterialInfo(materialId, orgId, entityKey, selectFields, page, materialattr, true);
	}

	/***
	 * 物料非核心信息都不用
	 * 
	 * @param materialId
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @return
	 */
	public static DynamicObject getMaterialInfo(Long materialId, Long orgId, String entityKey, String selectFields,
			IPageCache page, String materialattr, boolean isCheckCollaborativepart) {
		// 非空判断
		if (materialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
			return null;
		}
		long starttime = System.currentTimeMillis();
		if (page != null) {
			// The cache key includes the attribute and the flag, so calls differing only in those
			// do not share entries; a null attribute is part of the key as the text "null".
			String materialPlanStr = page.get(entityKey + materialId + orgId + materialattr + isCheckCollaborativepart);
			if (materialPlanStr != null && !materialPlanStr.isEmpty()) {
				DynamicObject materialPlan = null;
				try {
					Object[] object = DynamicObjectSerializeUtil.deserialize(materialPlanStr,
							MetadataServiceHelper.getDataEntityType(entityKey));
					materialPlan = (DynamicObject) object[0];
					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时" + (endtime - starttime) + "ms");
					return materialPlan;
				} catch (Exception e) {
					log.error("planorder-insert-getMaterialInfo,获取物料计划信息报错", e);
				}
			}
		}

		QFilter qFilterMater = new QFilter("masterid", "=", materialId);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;
		// A given material attribute narrows the search to that attribute; without one,
		// collaborative parts are excluded when the flag is set.
		if (StringUtils.isNotBlank(materialattr)) {
			qFilterAttr = new QFilter("materialattr", "=", materialattr);
		} else {
			// 协同件不查询物料信息
			if (isCheckCollaborativepart) {
				qFilterAttr = new QFilter("materialattr", "!=", MaterialAttrEnum.COLLABORATIVEPART.getValue());
			}
		}

		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityKey, selectFields,
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });
		// 查询生产组织用的
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		DynamicObject plan = createOrgMaterialInfoMap.get(orgId);
		if (plan == null) {
			// 取库存策略配置信息判断业务组织
			plan = getInvLevel(materialId, orgId, "msplan_invlevel", materialattr,isCheckCollaborativepart);
		}
		if (plan == null) {
			plan = PlanOrderHelper.getDataByIdMin(datas);
		}

		if (page != null && plan != null) {
			page.put(entityKey + materialId + orgId + materialattr + isCheckCollaborativepart, DynamicObjectSerializeUtil.serialize(new Object[] { plan },
					MetadataServiceHelper.getDataEntityType(entityKey)));
		}

		long endtime = System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时" + (endtime - starttime) + "ms");

		return plan;
	}

	/**
	 * Uncached plan lookup where the extra filter is ANDed onto the material filter; unlike
	 * getMaterialInfo there is no inventory-strategy step, only the org's own record or the
	 * smallest pk.
	 */
	public static DynamicObject getMaterialPlanInfo(Long materialId, Long orgId, String entityKey, String selectFields,
			QFilter qFilter) {
		// 非空判断
		if (materialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
			return null;
		}
		long starttime = System.currentTimeMillis();
		QFilter qFilterMater = new QFilter("masterid", "=", materialId);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;
		if (qFilter != null) {
			qFilterMater.and(qFilter);
		}

		DynamicObject[] data = BusinessDataServiceHelper.load(entityKey, selectFields,
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });

		Map<Object, DynamicObject> datas = new HashMap<Object, DynamicObject>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);
		}
		// 查询生产组织用的
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		DynamicObject plan = createOrgMaterialInfoMap.get(orgId);
		if (plan == null) {
			plan = PlanOrderHelper.getDataByIdMin(datas);
		}

		long endtime = System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时" + (endtime - starttime) + "ms");

		return plan;
	}

	/**
	 * 物料策略按组织分组
	 *
	 */
	public static Map<Long, DynamicObject> getDataByCreateOrg(Map<Object, DynamicObject> datas) {
		Map<Long, DynamicObject> map = new HashMap<>(datas.size());
		for (DynamicObject data : datas.values()) {
			DynamicObject createorg = data.getDynamicObject("createorg");
			Long createorgId = createorg == null ? 0L : createorg.getLong("id");
			map.put(createorgId, data);
		}
		return map;
	}

	/**
	 * 物料策略按物料组织分组
	 *
	 */
	public static Map<String, DynamicObject> getDataByCreateOrgData(Map<Object, DynamicObject> datas) {
		Map<String, DynamicObject> map = new HashMap<>(datas.size());
		for (DynamicObject data : datas.values()) {
			DynamicObject createorg = data.getDynamicObject("createorg");
			DynamicObject material = data.getDynamicObject("masterid");
			map.put(createorg.getPkValue() + _SPLIT_ + material.getPkValue(), data);
		}
		return map;
	}

	/***
	 * 按ID最小返回
	 * 
	 * @param data
	 * @return
	 */
	public static DynamicObject getDataByIdMin(Map<Object, DynamicObject> data) {

		DynamicObject plan = null;
		if (data != null && data.size() > 0) {
			TreeSet<Object> ts = new TreeSet<Object>(data.keySet());
			Object id = ts.first();
			plan = data.get(id);
		}
		return plan;

	}
	

	
	/**
	 * 查询物料清单字段
	 * 
	 * @return
	 */
	public static String selectBOMPropertites() {
		StringBuilder string = new StringBuilder();
		// 基本信息
		string.append(
				"materialid,replaceno,type,status,enable,iscoproduct,version,createorg,material,material.masterid,ecn,material.materialattr,");
		string.append("id,number, ");
		string.append("copentry.copentrytype,");
		string.append("copentry.copentrymaterial,");
		string.append("copentry.copentryversion,");
		string.append("copentry.copentryunit,");
		string.append("copentry.copentryqty,");
		string.append("copentry.copentryoperation,");
		string.append("copentry.copentryvaliddate,");
		string.append("copentry.copentryinvaliddate,");
		string.append("copentry.copentryauxproperty,");
		string.append("copentry.copentryremark");
		return string.toString();
	}

	/**
	 * 查询父级物料关联子物料信息
	 * 
	 * @return
	 */
	public static String selectBOMEntryPropertites() {
		StringBuilder string = new StringBuilder();
		string.append("id,");
		string.append("materialid,");
		string.append(" entry.id,");
		string.append("entry.seq,");
		string.append("entry.entrymaterial,");
		string.append("entry.entrymaterialattr,");
		string.append("entry.entryversion,");
		string.append("entry.entryunit,");
		string.append("entry.entryunit.id,");
		string.append("entry.entryunit.precision,");
		string.append("entry.entryunit.precisionaccount,");
		string.append("entry.entryqtytype,");
		string.append("entry.entryqtynumerator,");
		string.append("entry.entryqtydenominator,");
		string.append("entry.entryfixscrap,");
		string.append("entry.entryscraprate,");
		string.append("entry.entryremark,");
		string.append("entry.entryleadtime,");
		string.append("entry.entrytimeunit,");
		string.append("entry.entrysupplytype,");
		string.append("entry.entrysupplymode,");
		string.append("entry.entryisbackflush,");

		string.append("entry.entryoperationnumber,");
		string.append("entry.entryisjumplevel,");
		string.append("entry.entryownertype,");
		string.append("entry.entryecn.invaliddate,");
		string.append("entry.entryecn.validdate,");
		string.append("entry.entryvaliddate,");
		string.append("entry.entryinvaliddate,");
		string.append("entry.entryecn,"); // 变更通知单
		string.append("entry.entryecn.id,");
		string.append("entry.entryecn.number,");
		// 替代计划
		string.append("entry.entryreplaceplan, entry.entryreplaceplan.replacemethod, entry.entryreplaceplan.replacestra, entry.entryisreplace,entry.reppriority,entry.entryisreplaceplanmm,");
		
		string.append("entry.entryconfiguredcode,");
		string.append("entry.entryauxproperty,");
		string.append("entry.entrymaterialid,");
		string.append("entry.entrysupplyorg,");
		string.append("entry.entrywarehouse,");
		string.append("entry.entrylocation");
		

		return string.toString();
	}

	/**
	 * Loads the org's calendar, default or not depending on isDef, with working-day rows of type
	 * "1", plus an optional extra date filter in the sixth slot. Results are ordered by work date
	 * and only the first loaded object is returned, or null when none exist.
	 */
	public static DynamicObject getCalendar(QFilter dateFilter, Long orgId, String isDef) {

		QFilter[] qfilters = null;
		if (dateFilter == null) {
			qfilters = new QFilter[5];
		} else {
			qfilters = new QFilter[6];
			qfilters[5] = dateFilter;
		}
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", isDef);// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");

		Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("mrp_plancalendar",
				"id,number, dateentry.workdate", qfilters, "dateentry.workdate");
		if (datas == null || datas.size() == 0)
			return null;
		return datas.values().toArray(new DynamicObject[0])[0];
	}

	/**
	 * 处理物料辅助属性
	 * 
	 * @param material 物料
	 * @param auxproperty  辅助属性
	 * @return boolean
	 */
	public static boolean dealAuxptyEntry(DynamicObject  material,DynamicObject  auxproperty ) {

		boolean isUseauxpty = material.getBoolean(ISUSEAUXPTY);
		DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection(AUXPTYENTRY);

		if (isUseauxpty && (auxptyEntrys != null && auxptyEntrys.size() != 0)) {
			for (DynamicObject auxptyEntry : auxptyEntrys) {
				boolean isAffectPlan = auxptyEntry.getBoolean(ISAFFECTPLAN);
				if (isAffectPlan && auxproperty == null) {
					return true;
				}
				// 物料辅助属性 跟辅助属性中的
				if (isAffectPlan && auxproperty != null) {
					DynamicObject auxpty = auxptyEntry.getDynamicObject(AUXPTY);
					String value = auxproperty.getString("value");
					String flexfield = getAuxptyDataFlexfield(auxpty);
					if (!value.contains(flexfield)) {
						return true;
					}
				}

			}
		}else {
			return false;
		}
		return false;
	}

	/**
	 * 辅助属性 必录项目
	 * 
	 * @param material
	 * @return 必录集合
	 */
	public static List<String> getAuxptyEntryMust(DynamicObject material) {

		List<String> array = new ArrayList<>();
		boolean isUseauxpty = material.getBoolean(ISUSEAUXPTY);
		DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection(AUXPTYENTRY);

		if (isUseauxpty && (auxptyEntrys != null && auxptyEntrys.size() != 0)) {
			for (DynamicObject auxptyEntry : auxptyEntrys) {
				boolean isAffectPlan = auxptyEntry.getBoolean(ISAFFECTPLAN);
				DynamicObject auxpty = auxptyEntry.getDynamicObject(AUXPTY);
				// The flexfield is loaded for every entry, plan-affecting or not, so each entry
				// costs one cache lookup.
				String flexfield = getAuxptyDataFlexfield(auxpty);
				if (isAffectPlan) {
					array.add(flexfield);
				}
			}
		}else {
			return array;
		}
		
		return array;
	}
	
	
	/**
	 * Reads the flexfield from the cached bd_auxproperty record with the same pk.
	 */
	public static String getAuxptyDataFlexfield(DynamicObject auxpty) {

		DynamicObject auxptyData = BusinessDataServiceHelper.loadSingleFromCache(auxpty.getPkValue(), BD_AUXPROPERTY);
		return auxptyData.getString("flexfield");
	}

	/**
	 * 获取 默认工作日历
	 * 
	 * @param dateFilter
	 * @param orgId
	 * @return
	 */
	public static DynamicObjectCollection getDefCalendar(QFilter dateFilter, Long orgId) {

		QFilter[] qfilters = null;
		if (dateFilter == null) {
			qfilters = new QFilter[5];
		} else {
			qfilters = new QFilter[6];
			qfilters[5] = dateFilter;
		}
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");//工作日
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate");

		if (colByOrg.isEmpty())
			return null;
		else
			return colByOrg;
	}

	/***
	 * 获取date 之后最近的工作日 in 日历 (21天内)
	 * 
	 * @param date
	 * @param orgId 组织
	 * @return
	 */
	public static Date getRecentWorkDate(Date date, Long orgId) {
		if (date == null) {
			return null;
		}
		// Formatting and re-parsing with a day-only pattern drops the time, so the window starts
		// at midnight and the day itself is included.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = sdf.format(date);

		Date newDate;
		try {
			newDate = sdf.parse(dateStr);

			LocalDate start = LocalDateUtil.date2LocalDate(newDate);
			LocalDate end = start.plusDays(21);

			QFilter qFilter = new QFilter("dateentry.workdate", ">=", LocalDateUtil.localDate2Date(start))
					.and("dateentry.workdate", "<=", LocalDateUtil.localDate2Date(end));
			DynamicObjectCollection calendars = getDefCalendar(qFilter, orgId);
			if (calendars == null || calendars.isEmpty())
				return null;
			DynamicObject calendar = calendars.get(0);
			return calendar.getDate("workdate");
		} catch (ParseException e1) {
			log.error("PlanOrderHelper", e1);
		}
		return null;
	}

	/**
	 * 更具提前期 获取日期
	 * 
	 * @param toDays 到达前多少天
	 * @param startDate 开始日期
	 * @param orgId 组织
	 * @return 
	 */
	public static Date getToWorkDate(int toDays, Date startDate, Long orgId) {
		if (toDays == 0)
			return startDate;
		String qcp = ">";
		String sort = " asc";
		if (toDays < 0) {
			qcp = "<";
			sort = " desc";
		}
		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[5] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate" + sort, Math.abs(toDays));

		if (colByOrg == null || colByOrg.isEmpty())
			return null;
		DynamicObject data = colByOrg.get(colByOrg.size() - 1);

		return data.getDate("workdate");
	}

	/**
	 * 按提前期计算日期
	 *
	 * @param toDays 提前期
	 * @param startDate  基准日期
	 * @param orgId  组织
	 * @param materialattr  物料属性
	 */
	public static Date getToWorkDate(int toDays, Date startDate, Long orgId, String materialattr) {
		if (toDays == 0)
			return startDate;
		String qcp = ">";
		String sort = " asc";
		if (toDays < 0) {
			qcp = "<";
			sort = " desc";
		}
		if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			return getDate(startDate, toDays);
		}
		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[5] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate" + sort, Math.abs(toDays));

		if (colByOrg == null || colByOrg.isEmpty())
			return null;
		DynamicObject data = colByOrg.get(colByOrg.size() - 1);
		return data.getDate("workdate");
	}

	/**
	 * 获取开始和结束日期
	 *
	 * @param orgId  组织
	 */
	public static WorkDayResult getWorkDate(Long orgId) {
		WorkDayResult workDayResult = new WorkDayResult();

		String sort = " asc";
		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");//工作日
		DynamicObjectCollection colByOrg = QueryServiceHelper.query(
				"mrp_plancalendar", "id,number, dateentry.workdate workdate",
				qfilters, "dateentry.workdate" + sort);

		if (colByOrg == null || colByOrg.isEmpty())
			return workDayResult;
		// 获取开始和结束日期
		Date startDate = null;
		Date endDate = null;
		Map<String, Integer> dateIndexMap = new HashMap<String, Integer>(
				colByOrg.size());
		Map<Integer, String> indexDateMap = new HashMap<Integer, String>(
				colByOrg.size());
		Integer index = 0;
		for (DynamicObject calendar : colByOrg) {
			Date date = calendar.getDate("workdate");
			// Normalising to midnight makes the "yyyy-MM-dd HH:mm:ss" keys end in 00:00:00, so
			// callers must normalise their dates the same way before looking them up.
			date = getCompDate(date);
			if (index == 0) {
				startDate = date;
			}
			// key格式
			String formatDateTime = formatDateTime(date);
			dateIndexMap.put(formatDateTime, index);
			indexDateMap.put(index, formatDateTime);
			endDate = date;
			index++;
		}
		workDayResult.setDateIndexMap(dateIndexMap);
		workDayResult.setIndexdateMap(indexDateMap);
		workDayResult.setStartDate(startDate);
		workDayResult.setEndDate(endDate);

		return workDayResult;
	}

	public static String formatDateTime(Date date) {
		return DATETIME.get().format(date);
	}

	/**
	 * 把日期设置为某天凌晨0时0分0秒
	 *
	 * @param date: Date
	 * @return 新的Date
	 */
	public static Date getCompDate(Date date) {
		if (date == null) {
			return date;
		}
		Calendar fromDate = Calendar.getInstance();
		fromDate.setTime(date);
		fromDate.clear(Calendar.MINUTE);
		fromDate.clear(Calendar.SECOND);
		fromDate.clear(Calendar.MILLISECOND);
		fromDate.set(Calendar.HOUR_OF_DAY, 0);
		return fromDate.getTime();
	}

	/**
	 * 更具提前期 获取日期
	 * 
	 * @param toDays
	 * @param startDate
	 * @param orgId
	 * @return 
	 */
	public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId, String materialattr) {
		if (toDays == 0)
			return startDate;
		if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			return getDate(startDate, toDays);
		}
		String qcp = ">";
		String sort = " asc";
		if (toDays < 0) {
			qcp = "<";
			sort = " desc";
		}
		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[5] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate" + sort, Math.abs(toDays));

		if (colByOrg == null || colByOrg.isEmpty() || colByOrg.size() < toDays)
			return null;
		DynamicObject data = colByOrg.get(colByOrg.size() - 1);

		return data.getDate("workdate");
	}

	/**
	 * Like getToWorkDate, but when the calendar runs out it continues past the calendar's last
	 * date in plain days. Example: 5 needed, 3 found gives the last calendar date plus 2 days.
	 */
	public static Date getToWorkDateToLastDate(int toDays, Date startDate, Long orgId, String materialattr) {
		if (toDays == 0)
			return startDate;
		if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			return getDate(startDate, toDays);
		}
		String qcp = ">";
		String sort = " asc";
		if (toDays < 0) {
			qcp = "<";
			sort = " desc";
		}
		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[5] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate" + sort, Math.abs(toDays));

		if (colByOrg == null || colByOrg.isEmpty())
			return null;
		// For negative toDays this holds for any non-empty result, so only forward moves use the
		// extension.
		if (colByOrg.size() >= toDays) {
			DynamicObject data = colByOrg.get(colByOrg.size() - 1);
			return data.getDate("workdate");
		} else {
			Date lastDate = getLastDateToDate(orgId);
			return getDate(lastDate, toDays - colByOrg.size());
		}

	}

	/***
	 * 获取最大可用日期
	 * 
	 * @param orgId
	 * @return
	 */
	public static Date getLastDateToDate(Long orgId) {
		String sort = " asc";

		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate" + sort);

		if (colByOrg == null || colByOrg.isEmpty())
			return null;

		DynamicObject data = colByOrg.get(colByOrg.size() - 1);

		return data.getDate("workdate");
	}

	/**
	 * 获取 newDate 到oldDate 的工作日
	 * 
	 * @param newDate
	 * @param oldDate
	 * @param orgId
	 * @return 
	 * 
	 */
	public static int getSubtractWorkData(Date newDate, Date oldDate, Long orgId) {
		Date largeDate = null;
		Date lessDate = null;
		boolean flag = true;
		if (newDate.compareTo(oldDate) >= 0) {
			largeDate = newDate;
			lessDate = oldDate;
		} else {
			flag = false;
			largeDate = oldDate;
			lessDate = newDate;
		}

		QFilter[] qfilters = new QFilter[6];
		qfilters[0] = new QFilter("createorg", "=", orgId);
		qfilters[1] = new QFilter("isfault", "=", "1");// 日历是否默认
		qfilters[2] = new QFilter("enable", "=", "1");
		qfilters[3] = new QFilter("status", "=", "C");
		qfilters[4] = new QFilter("dateentry.datetype", "=", "1");// 工作日
		qfilters[5] = new QFilter("dateentry.workdate", ">=", lessDate).and("dateentry.workdate", "<=", largeDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mrp_plancalendar", "1", qfilters,
				"dateentry.workdate");

		if (flag)
			return colByOrg.size() - 1;
		else
			return -(colByOrg.size() - 1);

	}

	/**
	 * 得到某个日期加上day天后的日期
	 * 
	 * @param date
	 * @param day
	 * @return Date
	 */
	public static Date getDate(Date date, int day) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, day);// 整数往后推,负数往前移动
		date = calendar.getTime();
		return date;

	}

	/**
	 * 获取菜单参数
	 *
	 */
	public static String getMenuParams(IFormView view, String params) {
		if (view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getCustomParams() != null
				&& view.getFormShowParameter().getCustomParams().get(params) != null) {
			return (String) view.getFormShowParameter().getCustomParams().get(params);
		}

		return "";
	}

	/**
	 * 投放计划建议
	 * 
	 * @param planOrderIds
	 *            计划建议ids
	 * @return
	 */
	@Deprecated
	public static PushOrderResult dropPlanOrder(List<Long> planOrderIds,String entityNumber,String selectfield,Map<Long, BigDecimal> planOrderIdQtyMap,Map<Long, Map<String, Object>> dropLogMap) {
		return null;
	}

	/**
	 * 投放计划建议
	 * 
	 * @param planOrderIds 计划建议ids
	 * @param entityNumber 实体
	 * @param selectfield  选择字段
	 * @param planOrderIdQtyMap 投放数量map
	 * @param dropLogMap
	 * @param targetEntity 目标实体
	 * @return
	 */
	public static PushOrderResult dropPlanOrder(List<Long> planOrderIds,String entityNumber,String selectfield,Map<Long, BigDecimal> planOrderIdQtyMap,Map<Long, Map<String, Object>> dropLogMap,String targetEntity) {

		PushOrderResult orderResult = new PushOrderResult();
		// 查询计划建议的结果
		Map<Long, String> errors = new HashMap<>(planOrderIds.size());
		DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield, new QFilter[] { new QFilter("id", "in", planOrderIds) });
		// Reassigning the parameter leaves the caller's list untouched; from here it collects only
		// valid ids.
		planOrderIds = new ArrayList<>(orders.length);
		Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
		
		//获取工单或委外订单物料生产计划关系
		Map<Object, Set<Object>> orgMaterialsMap = new HashMap<>(16);
		for (DynamicObject order : orders) {
			DynamicObject material = order.getDynamicObject("material");
			DynamicObject org = order.getDynamicObject("proorpurorg");
			if ("pom_mftorder".equals(targetEntity)|| "om_mftorder".equals(targetEntity)) {
				Set<Object> materialsSet = orgMaterialsMap.get(org.getPkValue());
				if (materialsSet == null || materialsSet.size() == 0) {
					materialsSet = new HashSet<>(16);
				}
				materialsSet.add(material.getPkValue());
				orgMaterialsMap.put(org.getPkValue(), materialsSet);
			}
		}
		for (DynamicObject order : orders) {
			// An empty string means the order passed every check.
			String error = checkPlanorderData(order, planOrderIdQtyMap);
			if (StringUtils.isNotBlank(error)) {
				Long orderId = Long.valueOf(order.getPkValue().toString());
				errors.put(orderId, error);
			} else {
				Long planOrderId = Long.valueOf(order.getPkValue().toString());
				planOrderIds.add(planOrderId);
				orderMap.put(planOrderId, order);
			}
		}

		Map<Long, String> updateErrors = updatePlanOrderStatus(planOrderIds, orderMap, planOrderIdQtyMap, dropLogMap,entityNumber,targetEntity);
		errors.putAll(updateErrors);

		orderResult.setErrorMap(errors);
		orderResult.setPlanOrderIds(planOrderIds);
		return orderResult;
	}

	/**
	 * 获取工单或委外订单选择物料生产关系
	 * @param orgMaterialsMap key:组织,value:物料集合
	 * @return Map<String, Long> key:物料id&&组织id,value:物料和组织对应生产关系id
	 */
	public static Map<String, Long> getMaterialmftInfos(Map<Object, Set<Object>> orgMaterialsMap) {
		// 物料和使用组织对应生产关系map
		Map<String, Long> materialmftInfosMap = new HashMap<>(16);
		try {

			for (Map.Entry<Object, Set<Object>> orgMaterials : orgMaterialsMap.entrySet()) {
				Object orgId = orgMaterials.getKey();
				Long createorgId = Long.valueOf(orgId.toString());
				// 物料集合
				Set<Object> materialIds = orgMaterials.getValue();
				QFilter qFilterMater = new QFilter("masterid", "in", materialIds);
				QFilter qFilterStatus = new QFilter("status", "=", "C");
				QFilter qFilterEnable = new QFilter("enable", "=", "1");
				QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", createorgId);
				QFilter[] filters = {qFilterMater, qFilterStatus, qFilterEnable,basedataFilter};
				try (DataSet dataset = QueryServiceHelper.queryDataSet(PlanOrderHelper.class.getName(),"bd_materialmftinfo", "id,masterid,createorg", filters, null)) {
					while (dataset.hasNext()) {
						Row row = dataset.next();
						// 生产关系id
						Long id = row.getLong(0);
						// 物料id
						Long masterid = row.getLong(1);
						// 创建组织id
						Long createorgid = row.getLong(2);
						String key = masterid + "&&" + orgId;
						// 快照对比组织和生产关系组织相同,直接覆盖,否则判断是否存在该物料和组织生产关系
						if (createorgId.equals(createorgid)) {
							materialmftInfosMap.put(key, id);
						} else {
							// 判断是否存在快照组织相同生产关系
							if (materialmftInfosMap.get(key) != null) {
								continue;
							}
							// 不存在快照组织相同生产关系,加入map中
							materialmftInfosMap.put(key, id);
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e);
		}

		return materialmftInfosMap;
	}

	/**
	 * 物料非核心信息都不用
	 * 
	 * @param materialId  物料
	 * @param orgId      组织
	 * @param entityKey  库存策略
	 * @param materialattr  物料属性
	 * @param isCheckCollaborativepart  是否需要检查协同件
	 * @return 物料计划
	 */
	public static DynamicObject getInvLevel(Long materialId, Long orgId, String entityKey, String materialattr,boolean isCheckCollaborativepart) {
		// 非空判断
		if (materialId == 0 || orgId == 0) {
			return null;
		}

		Date date = new Date();
		QFilter qFilterType = new QFilter("type", "=", "A");
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;

		Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(entityKey, "id,createorg",
				new QFilter[] { qFilterType, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });

		DynamicObject plan = null;
		// 查询生产组织用的
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);
		DynamicObject invLevelData = createOrgMaterialInfoMap.get(orgId);
		if (invLevelData == null) {
			invLevelData = PlanOrderHelper.getDataByIdMin(data);
		}
		if (invLevelData != null) {
			InvLevel invLevel = new InvLevel(invLevelData.getPkValue(), date);
			plan = analysisInvLevel(invLevel, orgId, materialId, materialattr,isCheckCollaborativepart);
		}

		return plan;
	}

	/**
	 * Asks the InvLevel for the org/material entry and turns it into a new, unsaved
	 * mpdm_materialplan object carrying the entry's attribute, yield, operator, plan tags, lead
	 * times and wastage formula. It returns null when there is no entry, or when the entry's
	 * attribute does not fit the request.
	 */
	private static DynamicObject analysisInvLevel(InvLevel invLevel, Long orgId, Long materialId, String materialattr,boolean isCheckCollaborativepart) {
		DynamicObject plan = null;
		if (invLevel == null) {
			return plan;
		}
		InvLevelEntry entry = invLevel.getEntry(orgId, materialId);
		if (entry == null) {
			return plan;
		}

		DynamicObject invLevelEntry = entry.getEntry();
		if (invLevelEntry == null)
			return null;

		String materialAttr = invLevelEntry.getString("materialattr");
		// Without a requested attribute, phantom parts are rejected, and so are collaborative
		// parts when the flag is set.
		if ((StringUtils.isBlank(materialattr) && ((MaterialAttrEnum.PHANTOMPART.getValue().equals(materialAttr))
				|| (isCheckCollaborativepart && MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr))))) {
			return plan;
		}

		// With a requested attribute, the entry must have exactly that attribute.
		if (StringUtils.isNotBlank(materialattr) && !materialAttr.equals(materialattr)) {
			return plan;
		}

		plan = BusinessDataServiceHelper.newDynamicObject("mpdm_materialplan");
		plan.set("masterid", materialId);
		plan.set("materialattr", invLevelEntry.get("materialattr"));
		plan.set("yield", invLevelEntry.get("yield"));
		plan.set("operator", invLevelEntry.get("operator"));
		plan.set("plantags", invLevelEntry.get("plantag"));
		// Lead time type is fixed to "A", with the entry's lead time copied as the fixed lead
		// time; the entry's "plantag" is stored under "plantags".
		plan.set("leadtimetype", "A");
		plan.set("fixedleadtime", invLevelEntry.get("leadtime"));
		plan.set("wastagerateformula", invLevelEntry.getString("wastagerateformula"));
		plan.set("inspectionleadtime", invLevelEntry.get("inspectionleadtime"));
		plan.set("preprocessingtime", invLevelEntry.get("preprocessingtime"));
		plan.set("postprocessingtime", invLevelEntry.get("postprocessingtime"));

		return plan;
	}

	/**
	 * 更新计划建议中间表的值
	 * 
	 * @param planOrderIds
	 *            计划建议ids
	 * @param orderMap
	 *            计划建议的dy
	 * @param dropLogMap
	 *            投放日志
	 */
	public static Map<Long, String> updatePlanOrderStatus(List<Long> planOrderIds, Map<Long, DynamicObject> orderMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,String entityNumber,String targetEntity) {
		Map<Long, String> errors = new HashMap<>(16);
		if (planOrderIds == null || planOrderIds.size() == 0) {
			return errors;
		}
		List<Object[]> datas = new ArrayList<>(planOrderIds.size());
		// 需要添加 投放中的数量了
		try (TXHandle h0 = TX.requiresNew()) {
			try {
				// Sets the status, stores this drop's quantity in fqty, and adds it to fdropqty;
				// the WHERE clause makes check and increment one atomic step per row.
				String updatesql = "update t_mrp_planorder set fdropstatus = ?,fqty =?,fdropqty =(fdropqty+?) where fid = ? and fdropstatus in('A','C',' ','','E') and forderqty>=(fdropqty+?);";
				for (Long orderId : planOrderIds) {
					Map<String, Object> dropLog = new HashMap<>(2);
					DynamicObject order = orderMap.get(orderId);
					Object id = order.getPkValue();

					// The status defaults to D, so dropping the whole remainder marks the order
					// fully dropped.
					BigDecimal qty = BigDecimal.ZERO;
					BigDecimal dropQty = order.getBigDecimal("dropqty");
					BigDecimal orderQty = order.getBigDecimal("orderqty");

					String dropStatus = PlanOrderConst.DropStatusEnum.D.name();

					// 投放数量
					if (planOrderIdQtyMap.get(orderId) != null) {
						qty = planOrderIdQtyMap.get(orderId);

						// An explicit quantity that leaves a remainder gives status C: order 100,
						// dropped 30, explicit 50 gives 80 < 100, so C.
						if (orderQty.compareTo(qty.add(dropQty)) > 0) {
							dropStatus = PlanOrderConst.DropStatusEnum.C.name();
						}
					} else {
						// Without an explicit quantity the whole remainder is dropped (100 − 30 =
						// 70). It is written back into planOrderIdQtyMap because later failure
						// handling subtracts that map's value from dropqty.
						qty = orderQty.subtract(order.getBigDecimal("dropqty"));
						planOrderIdQtyMap.put(orderId, qty);
					}
					// 拼装投放日志的字段；
					dropLog.put("dropqty", qty);
					dropLog.put("billno", order.getString("billno"));
					dropLog.put("planorderid", orderId);
					dropLog.put("soureorder", entityNumber);
					dropLog.put("targetorder", targetEntity);
					updateDropLogInfo(dropLog,order);

					dropLogMap.put(orderId, dropLog);

					// Parameter order follows the placeholders: status, fqty, increment, id, and
					// the quantity again for the limit check.
					Object[] params = { dropStatus, qty, qty, id, qty };
					datas.add(params);

				}
				if (datas.size() > 0) {
					int[] result = DB.executeBatch(new DBRoute("scm"), updatesql, datas);
					// 有锁定的 数据无法投放
					for (int n = result.length - 1; n >= 0; n--) {
						int updateCount = result[n];
						Long id = planOrderIds.get(n);
						if (updateCount == 0) {

							DynamicObject order = orderMap.get(id);
							String error = String.format(ResManager.loadKDString("计划建议【%s】有其他用户正在投放，不允许再次投放。", "PlanOrderHelper_0", "mpscmm-msplan-business"),order.getString("billno"));
							
							planOrderIds.remove(n);
							dropLogMap.remove(id);
							errors.put(id, error);
						} else {
							// Flags the order as being dropped in PLanOrderCache;
							// checkPlanorderData reads PLanOrderCache.getPlanOrderDropStatus for
							// the same id to refuse a second drop.
							PLanOrderCache.updateCrtlStrgyCache(id.toString(), "true");
						}
					}
				}
				// 记录投放成功的日志
				recordDropPlanorderLog(dropLogMap, DropPlanOrderConst.DropStatusEnum.B.name(), " ");

			} catch (Throwable e) {
				log.error("更新计划建议状态失败", e);
				// Any failure rolls back the whole batch and reports every order, including those
				// already reserved, as busy, clearing their logs and emptying planOrderIds.
				h0.markRollback();
				Iterator<Long> iterator = planOrderIds.iterator();
				while (iterator.hasNext()) {
					Long orderId = iterator.next();
					DynamicObject order = orderMap.get(orderId);
					String error = String.format(ResManager.loadKDString("当前有其他用户正在操作计划建议【%s】，请稍后再试。", "PlanOrderHelper_1", "mpscmm-msplan-business"), order.getString("billno"));
					iterator.remove();
					dropLogMap.remove(orderId);
					errors.put(orderId, error);
				}
			}
		}
		return errors;
	}

	/**
	 * 记录投放失败的日志
	 * 
	 * @param orderIdsList
	 *            计划建议ids
	 * @param errorMap
	 *            合并起来的错误消息map
	 * @param orderMap
	 *            计划建议
	 */
	public static void recordDropFailLog(List<Long> orderIdsList, Map<Long, String> errorMap,
			Map<Long, DynamicObject> orderMap,String entityNumber,Map<Long, BigDecimal> planOrderIdQtyMap) {
		// 记录日志
		Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(16);
		for (Long orderId : orderIdsList) {
			Map<String, Object> dropLog = new HashMap<>(16);
			DynamicObject order = orderMap.get(orderId);
			// 没有计划建议
			if (order == null) {
				log.info("记录失败日志时出现异常数据，根据id[{}]未找到对应的计划建议。", orderId);
				continue;
			}
			String errorMsg = errorMap.get(orderId);
			// 没有失败信息
			if (StringUtils.isBlank(errorMsg)) {
				log.info("计划建议[{}]没有对应的错误信息，不记录投放失败日志。", orderId);
				continue;
			}

			BigDecimal dropQty = order.getBigDecimal("dropqty");
			BigDecimal orderQty = order.getBigDecimal("orderqty");
			BigDecimal qty;
			if (planOrderIdQtyMap != null && planOrderIdQtyMap.get(orderId) != null) {
				qty = planOrderIdQtyMap.get(orderId);
			} else {
				qty = orderQty.subtract(dropQty);
			}
			dropLog.put("dropqty", qty);
			dropLog.put("billno", order.getString("billno"));
			dropLog.put("planorderid", orderId);
			dropLog.put("soureorder", entityNumber);
			dropLog.put("schedule", errorMsg);
			updateDropLogInfo(dropLog,order);
			dropLogMap.put(orderId, dropLog);
		}

		// 记录投放失败的日志
		recordDropPlanorderLog(dropLogMap, DropPlanOrderConst.DropStatusEnum.E.name(), DropPlanOrderConst.DropFailTypeEnum.B.name());
	}

	/**
	 * 记录投放日志
	 * 
	 * @param dropLogMap
	 *            投放日志
	 * @param dropstatus
	 *            投放状态
	 */
	public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogMap, String dropstatus,
			String failtype) {
		// Builds one log object per entry of dropLogMap, all sharing the current user and one
		// timestamp, then saves them together; optional fields such as schedule, target order and
		// source order are set only when non-blank.
		List<DynamicObject> dropPlanorderLogs = new ArrayList<>(dropLogMap.size());
		long operator = RequestContext.get().getCurrUserId();
		Date operationdate = new Date();
		for (Map.Entry<Long, Map<String, Object>> dropLogEntry : dropLogMap.entrySet()) {
			Map<String, Object> dropLog = dropLogEntry.getValue();
			BigDecimal qty = (BigDecimal) dropLog.get("dropqty");
			String billno = (String) dropLog.get("billno");
			Object targetorderId = dropLog.get("targetorderid");

			DynamicObject dropPlanorderLog = BusinessDataServiceHelper.newDynamicObject(MRP_DROPPLANORDERLOG);
			dropPlanorderLog.set("operator", operator);
			dropPlanorderLog.set("operationdate", operationdate);
			dropPlanorderLog.set("billno", billno);
			dropPlanorderLog.set("dropqty", qty);
			dropPlanorderLog.set("planorderid", dropLogEntry.getKey());
			dropPlanorderLog.set("failtype", failtype);
			dropPlanorderLog.set("tracknumber", dropLog.get("tracknumber"));
			dropPlanorderLog.set("ordertype", dropLog.get("ordertype"));
			
			// 错误信息
			Object schedule = dropLog.get("schedule");
			if (StringUtils.isNotBlank(schedule)) {
				dropPlanorderLog.set("schedule", schedule);
			}
			
			dropPlanorderLog.set("planorderid", dropLogEntry.getKey());
			
			if (StringUtils.isNotBlank(targetorderId)) {
				dropPlanorderLog.set("targetorderid", targetorderId);
			}
			
			
			Object targetorder = dropLog.get("targetorder");
			if (StringUtils.isNotBlank(targetorder)) {
				dropPlanorderLog.set("targetorder", targetorder);
			}
			
			Object targetbillno = dropLog.get("targetbillno");
			if (StringUtils.isNotBlank(targetbillno)) {
				dropPlanorderLog.set("targetbillno", targetbillno);
			}
			
			Object soureorder = dropLog.get("soureorder");
			if (StringUtils.isNotBlank(soureorder)) {
				dropPlanorderLog.set("soureorder", soureorder);
			}
			dropPlanorderLog.set("billtype", dropLog.get("billtype"));
			dropPlanorderLog.set("proorpurorg", dropLog.get("proorpurorg"));
			dropPlanorderLog.set("billstatus", dropLog.get("billstatus"));
			dropPlanorderLog.set("org", dropLog.get("org"));
			dropPlanorderLog.set("planscope", dropLog.get("planscope"));
			dropPlanorderLog.set("material", dropLog.get("material"));
			dropPlanorderLog.set("unit", dropLog.get("unit"));
			dropPlanorderLog.set("configuredcode", dropLog.get("configuredcode"));
			dropPlanorderLog.set("orderqty", dropLog.get("orderqty"));
			dropPlanorderLog.set("supplier", dropLog.get("supplier"));
			dropPlanorderLog.set("planoperatenum", dropLog.get("planoperatenum"));
			dropPlanorderLog.set("dropstatus", dropstatus);
			
			dropPlanorderLogs.add(dropPlanorderLog);
		}
		SaveServiceHelper.save(dropPlanorderLogs.toArray(new DynamicObject[0]));

	}

	/**
	 * 执行下推操作
	 * 
	 * @param sourceEntity
	 *            源实体
	 * @param targetEntity
	 *            目标实体
	 * @param sourceBillPks
	 *            计划建议ids
	 * @param orders
	 *            计划建议
	 * @param planOrderIdQtyMap
	 *            投放数量
	 * @param dropLogMap
	 *            投放日志
	 * @return
	 */
	@Deprecated
	public static PushOrderResult push(String sourceEntity, String targetEntity, List<Long> sourceBillPks,
			DynamicObject[] orders, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
			String ruleId) {
		return null;
	}

	/**
	 * 执行下推操作
	 *
	 * @param sourceEntity      源实体
	 * @param targetEntity      目标实体
	 * @param sourceBillPks     计划建议ids
	 * @param orders            计划建议
	 * @param planOrderIdQtyMap 投放数量
	 * @param dropLogMap        投放日志
	 * @return
	 */
	public static PushOrderResult push(String sourceEntity, String targetEntity, List<Long> sourceBillPks,
									   DynamicObject[] orders, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
									   String ruleId, MainEntityType dataEntityType) {

		// Pushes the selected plan orders to the target entity with the given convert rule and
		// returns the created, not yet saved, target objects. A blank rule id, a push exception or
		// failing bill reports mark the affected orders as failed, restoring their reserved
		// quantity and writing failure logs. When the push yields no target objects, it retries
		// recursively with the ids that have no error yet.
		PushOrderResult pushOrderResult = new PushOrderResult();
		// 处理错误
		Map<Long, String> errorMap = new HashMap<>(sourceBillPks.size());
		try {

			if (StringUtils.isBlank(ruleId)) {
				StringBuilder error = new StringBuilder();
				error.append(ResManager.loadKDString("计划建议投放下游单据时失败：计划建议编码【%s】不存在匹配的转换规则,或者原始转换规则被禁用。", "PlanOrderHelper_2", "mpscmm-msplan-business"));
				failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap);
				return pushOrderResult;
			}
			List<ListSelectedRow> selectedRows = new ArrayList<>(sourceBillPks.size());
			for (Long pk : sourceBillPks) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(pk);
				selectedRows.add(row);

			}
			PushArgs args = new PushArgs();
			// 设置源实体
			args.setSourceEntityNumber(sourceEntity);
			// 设置目标实体
			args.setTargetEntityNumber(targetEntity);
			// 设置规则id
			args.setRuleId(ruleId);
			// 设置选中的源单行
			args.setSelectedRows(selectedRows);
			// 下推转换
			ConvertOperationResult result = ConvertServiceHelper.push(args);

			// Every bill report that is not fully successful gets its own message; the summary is
			// appended so the log shows which rows failed.
			if (result.getBillReports().size() > 0) {
				for (SourceBillReport billReport : result.getBillReports()) {
					if (!billReport.isFullSuccess()) {
						StringBuilder error = new StringBuilder();
						error.append(ResManager.loadKDString("计划建议投放时下推单据失败：计划建议编码【%s】", "PlanOrderHelper_3", "mpscmm-msplan-business"));
						error.append(result.getMessage()).append('。').append("\r\n");
						error.append(billReport.getRowInfo());
						error.append(':');
						error.append(billReport.buildSummary()).append('。').append("\r\n");
						Object billId = billReport.getBillId();
						Long orderId = Long.valueOf(billId.toString());
						errorMap.put(orderId, error.toString());
						log.error(error.toString(), error);
					}
				}
				failInfoUpdate(pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap, dataEntityType);
			} else if (result.getBillReports().size() == 0) {
				// 下推失败后没有明细
				String message = result.getMessage();
				// Without bill reports, the message is parsed as ids and text separated by "&&",
				// e.g. "[12, 34]&&no rule" fails orders 12 and 34 with "no rule".
				String[] messages = message.split("&&");
				if (messages.length == 2) {
					messages[0] = messages[0].replace("[", "");
					messages[0] = messages[0].replace("]", "");
					String[] ids = messages[0].split(",");
					String errormessage = messages[1];
					if (ids != null && ids.length > 0) {
						StringBuilder error = new StringBuilder();
						error.append(ResManager.loadKDString("计划建议投放时下推单据失败：计划建议编码【%s】", "PlanOrderHelper_3", "mpscmm-msplan-business"));
						error.append(errormessage).append('。');
						for (String id : ids) {
							errorMap.put(Long.valueOf(id.trim()), error.toString());
						}
						log.error(error.toString(), error);
					}

					failInfoUpdate(pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap, dataEntityType);
				} else {
					// 保存不成功
					// 消息过长，会校验 字段长度：500
					if (message.length() > 450) {
						message = message.substring(0, 450);
					}

					// 下推失败 回退所有的 投放数量
					rollbackPlanOrder(orders, errorMap, planOrderIdQtyMap);
					for (DynamicObject planorder : orders) {
						Long orderId = planorder.getLong("id");
						errorMap.put(orderId, message);
					}
					pushOrderResult.setErrorMap(errorMap);
				}
			}
			
			//加载目标单据
				
			final IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
				// Lets loadTargetDataObjects fill referenced base data on the converted target
				// objects.
				@Override
				public void fillReferenceData(final Object[] dynamicObjects, final IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
				}
			};
			
			// 保存转换对象
			final MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
			List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, mainType);
			// No target objects: push again with only the ids that have no error; when every id
			// has failed, an empty target list ends the call.
			if (targetDataObjects == null || targetDataObjects.size() <= 0) {
				List<Long> remainingDataIds = new ArrayList<>(sourceBillPks.size());
				for (Long sourceBillPk : sourceBillPks) {
					if (errorMap.containsKey(sourceBillPk)) {
						continue;
					}
					remainingDataIds.add(sourceBillPk);
				}
				if (remainingDataIds.isEmpty()) {
					pushOrderResult.setTargetOrders(new ArrayList<>());
					return pushOrderResult;
				}
				// 推下游单据
				PushOrderResult push = push(sourceEntity, targetEntity, remainingDataIds, orders, planOrderIdQtyMap, dropLogMap,ruleId, dataEntityType);

				// 下游单据
				List<DynamicObject> targetOrders = pushOrderResult.getTargetOrders();
				if (targetOrders == null) {
					targetOrders = new ArrayList<>(10);
				}
				targetOrders.addAll(push.getTargetOrders());
				pushOrderResult.setTargetOrders(targetOrders);
				return pushOrderResult;
			} else {
				pushOrderResult.setTargetOrders(targetDataObjects);
				return pushOrderResult;
			}

		} catch (Exception e) {
			// Any exception fails every order in the array with one message, whose %s is later
			// filled with each order's bill number.
			StringBuilder error = new StringBuilder();
			error.append(ResManager.loadKDString("计划建议投放下游单据时下推失败：计划建议编码【%s】投放异常，异常信息为", "PlanOrderHelper_4", "mpscmm-msplan-business"));
			error.append(e.getMessage());
			error.append(ResManager.loadKDString("，请稍后再试", "PlanOrderHelper_5", "mpscmm-msplan-business"));
			failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap);

			return pushOrderResult;
		}
	}

	/**
	 * 把投放数量 更新回来
	 *
	 */
	private static void rollbackPlanOrder(DynamicObject[] orders, Map<Long, String> errorMap,
			Map<Long, BigDecimal> planOrderIdQtyMap) {
		for (DynamicObject planorder : orders) {
			Long orderId = planorder.getLong("id");
			String error = errorMap.get(orderId);
			if (!StringUtils.isNotBlank(error)) {
				// 把投放数量 更新回来
				BigDecimal lastDropQty = planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId));
				planorder.set("schedule", " ");
				if (lastDropQty.compareTo(BigDecimal.ZERO) > 0) {

					planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
				} else {
					planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
				}
				planorder.set("dropqty", lastDropQty);

			}

		}
		SaveServiceHelper.update(orders);

	}

	/**
	 * 失败时 更新回计划建议
	 * 
	 * @param errorMap
	 * @param planOrderIdQtyMap
	 * @param dropLogMap
	 * @param dataEntityType
	 */
	private static void failInfoUpdate(Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap,
			Map<Long, Map<String, Object>> dropLogMap, MainEntityType dataEntityType) {
		Map<Long, Map<String, Object>> dropFailLogMap = new HashMap<>(errorMap.size());
		DynamicObject[] planorders = BusinessDataServiceHelper.load(errorMap.keySet().toArray(new Object[] {}), dataEntityType);
		for (DynamicObject planorder : planorders) {
			Long orderId = planorder.getLong("id");
			String error = errorMap.get(orderId);
			if (error != null) {
				// 节点提醒使用 将【%s】替换成计划建议的单据编码
				if (error.split("%s").length == 2) {
					error = String.format(error, planorder.getString("billno"));
				}
				if (error.length() > 450) {
					error = error.substring(0, 450);
				}
				planorder.set("schedule", error);
				// The formatted, truncated text replaces the template in errorMap, so callers see
				// the message with the bill number.
				errorMap.put(orderId, error);
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.E.name());
				planorder.set("dropqty", planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId)));
				// 重新生成 投放日志
				Map<String, Object> dropLog = dropLogMap.get(orderId);
				dropLog.put("schedule", error);
				dropLog.put("failtype", DropPlanOrderConst.DropFailTypeEnum.B.name());
				updateDropLogInfo(dropLog,planorder);
				dropLogMap.put(orderId, dropLog);

				dropFailLogMap.put(orderId, dropLog);

			}
		}
		SaveServiceHelper.update(planorders);
		// 记录投放的日志 ：原因为后台保存失败
		recordDropPlanorderLog(dropFailLogMap, DropPlanOrderConst.DropStatusEnum.E.name(),
				DropPlanOrderConst.DropFailTypeEnum.B.name());
	}

	/**
	 * 失败时 更新回计划建议，并写入结果
	 * 
	 * @param pushOrderResult
	 * @param errorMap
	 * @param planOrderIdQtyMap
	 * @param dropLogMap
	 * @param dataEntityType
	 */
	private static void failInfoUpdate(PushOrderResult pushOrderResult, Map<Long, String> errorMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, MainEntityType dataEntityType) {

		// Writes the updated error map into the result after failInfoUpdate has formatted each
		// message.
		failInfoUpdate(errorMap, planOrderIdQtyMap, dropLogMap, dataEntityType);
		pushOrderResult.setErrorMap(errorMap);
	}

	/**
	 * 以同一错误信息将所有计划建议置为投放失败
	 * 
	 * @param error
	 * @param orders
	 * @param pushOrderResult
	 * @param errorMap
	 * @param planOrderIdQtyMap
	 * @param dropLogMap
	 */
	public static void failInfoUpdate(String error, DynamicObject[] orders, PushOrderResult pushOrderResult,
			Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap,
			Map<Long, Map<String, Object>> dropLogMap) {

		Map<Long, Map<String, Object>> dropFailLogMap = new HashMap<>(errorMap.size());
		for (DynamicObject planorder : orders) {
			// A per-order copy keeps the template intact, so each order's bill number is inserted
			// into the original text.
			String errorStr = error;
			if (error != null) {
				// 节点提醒使用 将【%s】替换成计划建议的单据编码
				if (error.split("%s").length == 2) {
					errorStr = String.format(error, planorder.getString("billno"));
				}
				Long orderId = planorder.getLong("id");
				// 消息过长，会校验 字段长度：500
				if (errorStr.length() > 450) {
					errorStr = errorStr.substring(0, 450);
				}

				errorMap.put(orderId, errorStr);
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.E.name());
				planorder.set("schedule", errorStr);
				planorder.set("dropqty", planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId)));

				// 重新生成 投放日志
				Map<String, Object> dropLog = dropLogMap.get(orderId);

				dropLog.put("schedule", errorStr);
				dropLog.put("failtype", DropPlanOrderConst.DropFailTypeEnum.B.name());
				updateDropLogInfo(dropLog,planorder);
				dropLogMap.put(orderId, dropLog);
				dropFailLogMap.put(orderId, dropLog);

			}
		}
		SaveServiceHelper.update(orders);
		// 记录投放的日志 ：原因为后台保存失败
		recordDropPlanorderLog(dropFailLogMap, DropPlanOrderConst.DropStatusEnum.E.name(),
				DropPlanOrderConst.DropFailTypeEnum.B.name());

		pushOrderResult.setErrorMap(errorMap);
		pushOrderResult.setTargetOrders(new ArrayList<>());
	}

	/**
	 * 更新实体日志
	 *
	 * @param dropLog      投放日志
	 * @param planorder   计划建议
	 */
	public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planorder) {
		dropLog.put("billtype",planorder.get("billtype"));
		dropLog.put("proorpurorg",planorder.get("proorpurorg"));
		dropLog.put("billstatus",planorder.get("billstatus"));
		dropLog.put("org",planorder.get("org"));
		dropLog.put("planscope",planorder.get("planscope"));
		dropLog.put("material",planorder.get("material"));
		dropLog.put("unit",planorder.get("unit"));
		dropLog.put("configuredcode",planorder.get("configuredcode"));
		dropLog.put("orderqty",planorder.get("orderqty"));
		dropLog.put("supplier",planorder.get("supplier"));
		dropLog.put("planoperatenum",planorder.get("planoperatenum"));
		dropLog.put("tracknumber",planorder.get("tracknumber"));
		dropLog.put("ordertype",planorder.get("ordertype"));
	}

	/**
	 * 校验计划建议的数据
	 * 
	 * @param order
	 *            计划建议
	 * @param planOrderIdQtyMap
	 *            选择数量id
	 * @return
	 */
	public static String checkPlanorderData(DynamicObject order, Map<Long, BigDecimal> planOrderIdQtyMap) {

		String error = "";
		boolean planOrderDropStatus = PLanOrderCache.getPlanOrderDropStatus(order.getString("id"));
		if (planOrderDropStatus) {
			error = String.format(ResManager.loadKDString("计划建议【%s】有其他用户正在投放，不允许再次投放。", "PlanOrderHelper_0", "mpscmm-msplan-business"), order.getString("billno"));
		}

		if (!StringUtils.equalsIgnoreCase(BillStatus.C.name(), order.getString("billstatus"))) {
			error = String.format(ResManager.loadKDString("所选计划建议编码【%s】，单据状态不为已审核。", "PlanOrderHelper_6", "mpscmm-msplan-business"), order.getString("billno"));
		}
		// 已投放
		if (order.getString("billstatus").equals("D")
				|| order.getString("dropstatus").equals(PlanOrderConst.DropStatusEnum.D.name())) {
			error = String.format(ResManager.loadKDString("计划建议【%s】已投放，不允许再次投放", "PlanOrderHelper_7", "mpscmm-msplan-business"), order.getString("billno"));

		}
		// 投放数量 + 已投放数量 <= 订单数量
		Long orderId = order.getLong("id");
		if (planOrderIdQtyMap.get(orderId) != null) {
			BigDecimal dropqty = order.getBigDecimal("dropqty");
			BigDecimal orderqty = order.getBigDecimal("orderqty");
			BigDecimal qty = planOrderIdQtyMap.get(orderId);
			// The requested quantity plus what is already dropped may not exceed the order
			// quantity: order 100, dropped 70, request 40 gives 110, which is rejected.
			if (qty.add(dropqty).compareTo(orderqty) > 0) {
				error = String.format(ResManager.loadKDString("所选计划建议编码【%s】，本次投放数量 + 已投放数量 > 订单数量。", "PlanOrderHelper_8",
						"mpscmm-msplan-business"), order.getString("billno"));
			}
		}

		return error;

	}

	/**
	 * 获取投放配置
	 * 
	 * @param orgId
	 * @return
	 */
	public static Map<Object, DynamicObject> getDropConfigures(Long orgId) {

		if (orgId == 0) {
			return null;
		}

		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("msplan_dropconfigure", orgId);

		return BusinessDataServiceHelper.loadFromCache("msplan_dropconfigure", new QFilter[] { qFilterStatus, qFilterOrg, qFilterEnable });
	}

	/**
	 * 获取投放配置
	 * 
	 * @param orgId
	 * @param page
	 * @return
	 */
	public static DynamicObject getDropConfigure(Long orgId, IPageCache page) {

		if (orgId == 0) {
			return null;
		}

		DynamicObject dropConfigure = null;
		long starttime = System.currentTimeMillis();
		if (page != null) {
			String dropconfigureStr = page.get("msplan_dropconfigure" + orgId.toString());

			if (dropconfigureStr != null && !dropconfigureStr.isEmpty()) {
				try {
					Object[] object = DynamicObjectSerializeUtil.deserialize(dropconfigureStr,
							MetadataServiceHelper.getDataEntityType("msplan_dropconfigure"));
					dropConfigure = (DynamicObject) object[0];

					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getDropConfigure,获取投放配置信息，耗时" + (endtime - starttime) + "ms");

					return dropConfigure;
				} catch (Exception e) {
					log.error("planorder-insert-getDropConfigure,获取投放配置信息报错", e);
				}
			}
		}

		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("msplan_dropconfigure", orgId);

		Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("msplan_dropconfigure", new QFilter[] { qFilterStatus, qFilterOrg, qFilterEnable });

		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);

		dropConfigure = createOrgMaterialInfoMap.get(orgId);
		if (dropConfigure == null) {
			dropConfigure = PlanOrderHelper.getDataByIdMin(data);
		}

		if (page != null && dropConfigure != null) {
			page.put("msplan_dropconfigure" + orgId.toString(),
					DynamicObjectSerializeUtil.serialize(new Object[] { dropConfigure }, MetadataServiceHelper.getDataEntityType("msplan_dropconfigure")));
		}

		long endtime = System.currentTimeMillis();
		log.info("planorder-insert-getDropConfigure,获取投放配置信息，耗时" + (endtime - starttime) + "ms");

		return dropConfigure;
	}

	/**
	 * 单据保存
	 * 
	 * @param orders
	 *            计划建议
	 * @param targetEntity
	 *            目标单据
	 * @param dynamicObjects
	 *            保存的单据
	 * @param targetOrderMap
	 *            目标单据map
	 * @param planOrderIdQtyMap
	 *            投放数量
	 * @param dropLogMap
	 *            投放日志
	 * @param nowdate
	 *            当前日期
	 * @param customOperation
	 *            保存时执行的操作
	 * @return
	 */
	public static PushOrderResult saveTargetOrder(DynamicObject[] orders, String targetEntity,
			DynamicObject[] dynamicObjects, Map<Object, DynamicObject> targetOrderMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, Date nowdate,
			String sourceLoadField, MainEntityType dataEntityType, String customOperation) {
		PushOrderResult orderResult = new PushOrderResult();
		Map<Long, String> errorMap = new HashMap<>(orders.length);
		// 计划建议
		Map<Long, DynamicObject> orderMap = Arrays.stream(orders)
				.collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		long starttime = System.currentTimeMillis();
		OperateOption option = OperateOption.create();
		OperationResult result = null;
		long endtime = System.currentTimeMillis();

		// 成功的id
		Set<Object> successIds = new HashSet<>(200);
		try {
			starttime = System.currentTimeMillis();
			option.setVariableValue("planInvokeOrderSave","planInvokeOrderSave");
			option.setVariableValue("needlog", "true");
			result = OperationServiceHelper.executeOperate(customOperation, targetEntity, dynamicObjects, option);
			endtime = System.currentTimeMillis();

			log.info("计划建议下推单据保存" + targetEntity + "耗时" + (endtime - starttime) + "ms");
			Map<Long, Map<String, Object>> dropSuccessLogMap = new HashMap<>(200);
			// Persistence is checked by reloading the ids, so a target that was saved counts as a
			// success even when the operation reports errors.
			DynamicObject[] targetOrders = BusinessDataServiceHelper.load(targetEntity, "id,billno", new QFilter[] {
					new QFilter("id", "in", targetOrderMap.keySet()) });
			List<Object> successPkIds = new ArrayList<>(targetOrders.length);
			for (DynamicObject savedOrder : targetOrders) {
				Object successPkId = savedOrder.getLong("id");
				DynamicObject targetOrder = targetOrderMap.get(successPkId);
				if (targetOrder != null) {
					successPkIds.add(successPkId);
					// 投放成功下游的id
					List<Long> sourceBillIds = getSourceBillId(targetOrder, targetEntity, sourceLoadField);
					successIds.addAll(sourceBillIds);
					for (Long planId : sourceBillIds) {
						Map<String, Object> map = dropLogMap.get(planId);
						map.put("targetorderid", successPkId);
						map.put("targetorder", targetEntity);
						map.put("targetbillno", savedOrder.getString("billno"));
						updateDropLogInfo(map, orderMap.get(planId));
						log.info("计划建议下推单据保存下游单编码为" + savedOrder.getString("billno"));

						dropSuccessLogMap.put(planId, map);
					}
				}
			}
			// 投放成功
			orderResult.setDropLogMap(dropSuccessLogMap);
			orderResult.setSuccessPkIds(successPkIds);

			// 失败的处理
			if (!result.isSuccess()) {
				Map<Long, String> errorMessageMaps = new HashMap<>(result.getAllErrorOrValidateInfo().size());
				StringBuilder error = new StringBuilder();
				error.append(ResManager.loadKDString("计划建议投放下游单据时保存失败：", "PlanOrderHelper_9",
						"mpscmm-msplan-business"));
				error.append(ResManager.loadKDString("计划建议编码:%s", "PlanOrderHelper_10", "mpscmm-msplan-business"));

				if (StringUtils.isNotBlank(result.getMessage())) {
					error.append(result.getMessage());
				}

				List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
				if (allErrors != null && allErrors.size() != 0) {
					for (IOperateInfo info : allErrors) {
						Object pkValue = info.getPkValue();
						// Errors on targets that were persisted are ignored, so an order is never
						// both succeeded and failed.
						if (successPkIds.contains(pkValue)) {
							continue;
						}
						DynamicObject targetOrder = targetOrderMap.get(pkValue);
						if (targetOrder == null) {
							continue;
						}
						// 投放失败下游的源单id
						List<Long> sourceBillIds = getSourceBillId(targetOrder, targetEntity, sourceLoadField);
						for (Long sourceBillId : sourceBillIds) {
							StringBuilder infoerror = new StringBuilder();
							String errorMessage = errorMessageMaps.get(sourceBillId);
							if (StringUtils.isNotBlank(errorMessage)) {
								// Several errors for one plan order are joined; only the first is
								// prefixed with the header, whose %s failInfoUpdate later replaces
								// with the bill number.
								errorMessageMaps.put(sourceBillId, infoerror.append(errorMessage)
										.append(info.getMessage()).append("\n\r").toString());
							} else {
								errorMessageMaps.put(sourceBillId,
										infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
							}

						}
					}
					failInfoUpdate(orderResult, errorMessageMaps, planOrderIdQtyMap, dropLogMap, dataEntityType);
				} else {
					String errorStr = result.getMessage();
					// 更新计划建议，状态和投放数量
					rollbackPlanOrder(errorStr, orders, successIds, errorMap, planOrderIdQtyMap);
					orderResult.setErrorMap(errorMap);
				}
			}
			return orderResult;
		} catch (Exception e) {
			log.error("计划建议投放下游单据时保存失败，" + e.getMessage(), e);
			StringBuilder error = new StringBuilder();
			error.append(ResManager.loadKDString("计划建议投放下游单据时保存失败：计划建议编码【%s】投放系统繁忙，异常信息为", "PlanOrderHelper_11",
					"mpscmm-msplan-business"));
			error.append(e.getMessage());
			error.append(ResManager.loadKDString("，请稍后再试", "PlanOrderHelper_5", "mpscmm-msplan-business"));
			// An exception fails every order in the array with one message and restores their
			// reserved quantities.
			failInfoUpdate(error.toString(), orders, orderResult, errorMap, planOrderIdQtyMap, dropLogMap);
		} finally {
			log.info("计划建议下推单据保存" + targetEntity + "-finally");

		}
		return orderResult;
	}

	/**
	 * 获取源单据id
	 * 
	 * @param bill
	 *            下游单据
	 * @return
	 */
	@Deprecated
	public static List<Long> getsourceBillId(DynamicObject bill, String targetEntity) {
		return null;
	}

	/**
	 * 获取源单据id
	 * 
	 * @param bill
	 *            下游单据
	 * @return
	 */
	public static List<Long> getSourceBillId(DynamicObject bill, String targetEntity, String sourceLoadField) {

		String[] sourceLoadFields = sourceLoadField.split("\\.");

		return getSourceBills(bill, sourceLoadFields, 0, null);
	}

	/**
	 * 处理投放的数量
	 * 
	 * @param planorder 计划建议
	 * @param dropQty 投放数量
	 */
	public static void dealDropRequireqty(DynamicObject planorder, BigDecimal dropQty) {

		DynamicObjectCollection entrys = planorder.getDynamicObjectCollection("entryentity");
		// 投放数量(基本)= 本次投放数量（界面本次选择） *（计划建议单要求用量/计划建议的订单数量）。

		BigDecimal orderQty = planorder.getBigDecimal("orderqty");
		for (DynamicObject entry : entrys) {
			BigDecimal entryRequireqQty = entry.getBigDecimal("entryrequireqty");
			DynamicObject entryUnit = entry.getDynamicObject("entryunit");
			int precision = 2;
			if (entryUnit != null) {
				precision = entryUnit.get("precision") == null ? 2 : entryUnit.getInt("precision");
			}
			BigDecimal entryDropRequireQty = BigDecimal.ZERO;
			if (orderQty.compareTo(BigDecimal.ZERO) != 0) {
				entryDropRequireQty = dropQty.multiply(entryRequireqQty).divide(orderQty, precision, BigDecimal.ROUND_HALF_UP);
			}
			entry.set("entrydroprequireqty", entryDropRequireQty);
		}

	}

	/**
	 * 递归获取源单据id
	 *
	 * @param bill 下游单据
	 * @param sourceLoadFields 关联字段
	 * @param i        索引
	 * @param sourceBills list
	 * @return 源单据id
	 */
	private static List<Long> getSourceBills(DynamicObject bill, String[] sourceLoadFields, int i,
			List<Long> sourceBills) {
		Long sourceBill = 0L;
		if (sourceBills == null) {
			sourceBills = new ArrayList<>(16);
		}

		if (sourceLoadFields[i] != null) {
			if (!(bill.get(sourceLoadFields[i]) instanceof Long) && !(bill.get(sourceLoadFields[i]) instanceof String)) {
				if (bill.get(sourceLoadFields[i]) instanceof DynamicObjectCollection) {
					DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection(sourceLoadFields[i]);
					i += 1;
					for (DynamicObject entry : entityentrys) {
						if (entry == null) {
							continue;
						}
						getSourceBills(entry, sourceLoadFields, i, sourceBills);
					}
				}
			} else {
				sourceBill = bill.getLong(sourceLoadFields[i]);
				sourceBills.add(sourceBill);
				log.info("计划建议投放，从下游单找源单id，源单id字段[{}]，字段值[{}]", sourceLoadFields[i], bill.get(sourceLoadFields[i]));
			}
		}
		return sourceBills;
	}

	/**
	 * 获取关联字段
	 * 
	 * @param loadRule
	 *            转换规则
	 * @param entry
	 *            分录
	 * @return
	 */
	public static String getSourceLoadField(ConvertRuleElement loadRule, String entry) {
		return getSourceLoadField(loadRule, entry, "id");
	}

	/**
	 * 获取关联字段
	 *
	 * @param loadRule      转换规则
	 * @param entry         分录
	 * @param idKey         源单id字段
	 * @return String
	 */
	public static String getSourceLoadField(ConvertRuleElement loadRule, String entry, String idKey) {
		StringBuilder extendfieldName = new StringBuilder();
		String sourceLoad = "";

		if (StringUtils.isNotBlank(entry)) {
			StringBuilder str = new StringBuilder(entry);
			idKey = str.append('.').append(idKey).toString();
		}
		// 获取下游 源头
		if (loadRule != null) {
			String targetEntity = loadRule.getTargetEntityNumber();
			FieldMapPolicy fieldMapPolicy = loadRule.getFieldMapPolicy();
			List<FieldMapItem> fieldMaps = fieldMapPolicy.getFieldMaps();

			for (FieldMapItem fieldMap : fieldMaps) {

				CRFormula formula = fieldMap.getFormula();
				if (formula == null) {
					continue;
				}

				String expression = formula.getExpression();
				// Only mappings whose expression is exactly the id key count, e.g. "billentry.id"
				// for entry "billentry".
				if (idKey.equals(expression)) {
					sourceLoad = fieldMap.getTargetFieldKey();
				}
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetEntity);
			Map<String, IDataEntityProperty> fields = dataEntityType.getAllFields();
			IDataEntityProperty property = fields.get(sourceLoad);
			if (property != null && property.getParent() != null && property.getParent() instanceof EntryType) {
				IDataEntityType parent = property.getParent();
				// Sub-entry fields need both the parent entry's and the sub-entry's name, so that
				// getSourceBills can descend both levels.
				if (parent.getParent() != null && parent instanceof SubEntryType) {
					extendfieldName.append(parent.getParent().getName()).append('.').append(parent.getName()).append('.')
							.append(sourceLoad);
				} else {
					extendfieldName.append(parent.getName()).append('.').append(sourceLoad);
				}
			} else {
				extendfieldName.append(sourceLoad);
			}
		}

		return extendfieldName.toString();
	}

	/**
	 * 获取关联字段
	 *
	 * @param loadRule 转换规则
	 * @return
	 */
	public static String getSourceLoadField(ConvertRuleElement loadRule) {
		// Header-level variant: the source key is "id" with no entry prefix.
		return getSourceLoadField(loadRule, null);
	}

	/**
	 * 更新 计划建议，状态和投放数量
	 * 
	 * @param errorStr
	 *            失败信息
	 * @param orders
	 *            计划建议
	 * @param successIds
	 *            成功的id
	 * @param errorMap
	 *            错误信息的map
	 * @param planOrderIdQtyMap
	 *            投放数量
	 */
	public static void rollbackPlanOrder(String errorStr, DynamicObject[] orders, Set<Object> successIds,
			Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap) {

		List<DynamicObject> planOrders = new ArrayList<>(orders.length);
		for (DynamicObject planorder : orders) {
			Long orderId = planorder.getLong("id");
			if (!successIds.contains(orderId)) {
				errorMap.put(orderId, errorStr);

				// 把投放数量 更新回来
				BigDecimal lastDropQty = planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId));
				if (lastDropQty.compareTo(BigDecimal.ZERO) > 0) {
					planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
				} else {
					planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
				}

				planorder.set("schedule", " ");
				planorder.set("dropqty", lastDropQty);
				planOrders.add(planorder);
			}
		}
		SaveServiceHelper.update(planOrders.toArray(new DynamicObject[0]));

	}

	/**
	 * 根据订单类型 获取 下游实体
	 * 
	 * @param orderType
	 * @return
	 */
	@Deprecated
	public static String getTargetEntityByorderType(String orderType) {
		return null;
	}

	/***
	 * 物料非核心信息都不用
	 * 
	 * @param materialId
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @param page
	 * @return
	 */
	public static DynamicObject getMaterialMftInfo(Long materialId, Long orgId, String entityKey, String selectFields,
												   IPageCache page) {

		// 非空判断
		if (materialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
			return null;
		}
		long starttime = System.currentTimeMillis();
		if (page != null) {
			String materialPlanStr = page.get(entityKey + materialId + orgId);

			if (materialPlanStr != null && !materialPlanStr.isEmpty()) {
				DynamicObject materialPlan = null;
				try {
					Object[] object = DynamicObjectSerializeUtil.deserialize(materialPlanStr,
							MetadataServiceHelper.getDataEntityType(entityKey));
					materialPlan = (DynamicObject) object[0];

					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时" + (endtime - starttime) + "ms");

					return materialPlan;
				} catch (Exception e) {
					log.error("planorder-insert-getMaterialInfo,获取物料生产信息报错", e);
				}
			}
		}

		QFilter qFilterMater = new QFilter("masterid", "=", materialId);
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;

		DynamicObject[] data = BusinessDataServiceHelper.load(entityKey, selectFields,
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });

		DynamicObject mftinfo = null;
		Map<Object, DynamicObject> datas = new HashMap<Object, DynamicObject>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);
		}
		// 查询生产组织用的
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		mftinfo = createOrgMaterialInfoMap.get(orgId);
		if (mftinfo == null) {
			mftinfo = PlanOrderHelper.getDataByIdMin(datas);
		}

		if (page != null && mftinfo != null) {
			page.put(entityKey + materialId + orgId, DynamicObjectSerializeUtil.serialize(new Object[] { mftinfo },
					MetadataServiceHelper.getDataEntityType(entityKey)));
		}

		long endtime = System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时" + (endtime - starttime) + "ms");

		return mftinfo;
	}

	/**
	 * 根据单据类型获取 下游单据
	 * 
	 * @param orderType 单据类型
	 * @param dropConfigure 投放配置
	 * @return 下游单号
	 */
	public static String getTargetEntityByorderType(String orderType, DynamicObject dropConfigure) {
		String targetEntity = null;
		if (dropConfigure == null)
			return null;
		DynamicObjectCollection entrys = dropConfigure.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entrys) {
			String dataorderType = entry.getString("ordertype");
			boolean isDefault = entry.getBoolean("isdefault");
			if (isDefault && dataorderType.equals(orderType)) {
				targetEntity = entry.getDynamicObject("targetbill").getString("number");
			}
		}
		return targetEntity;
	}

	/**
	 * 根据订单数量重新计算分录总数量
	 * 
	 * @param copentrys 分录
	 * @param orderQty 数量
	 */
	public static void recalCulationCopentrysQty(DynamicObjectCollection copentrys, BigDecimal orderQty) {

		for (int i = 0; i < copentrys.size(); i++) {
			DynamicObject copentry = copentrys.get(i);
			BigDecimal copentryqty = copentry.getBigDecimal("copentryqty");
			BigDecimal copentryallqty = copentryqty.multiply(orderQty);
			copentry.set("copentryallqty", copentryallqty);
		}

	}

	/**
	 * 计划策略字段
	 * 
	 * @return
	 */
	public static String getMaterialPlanSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields
				.append("id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,"
						+ "preprocessingtime,inspectionleadtime,postprocessingtime");

		return selectFields.toString();
	}

	/**
	 * 计划建议字段
	 * 
	 * @return
	 */
	public static String getPlanOrderSelectFields() {
		StringBuilder selectFields = new StringBuilder();
		selectFields.append(
				"id,billno,billtype,isautoaudit,isautodrop,orderdate,ordertype,org,seq,entryentity,billstatus,bom,unfoldbomdate,proorpurorg,orderqty,yield,tracknumber,endproqty,startdate,enddate,availabledate,"
						+ "material,unit,materialplanid,materiallock,materialspread,configuredcode,auxproperty,entryentity.entrymaterial,entryentity.entryversion,"
						+ "entryentity.entrymode,entryentity.seq,copentry.seq,entryentity.entryrequiredate,entryentity.entryunit,copentry.copentryunit,entryentity.entryreplaceplan,entryentity.entryrequireqty,"
						+ "entryentity.entrystandqty,entryentity.entryscraprate,entryentity.entryconfiguredcode,copentry,copentry.id,modifytime,entryentity.entrymaterialplanid,entryentity.entryleadtime,entryentity.entryauxproperty,"
						+ "inwarehouse,supplyrule");
		return selectFields.toString();
	}

}

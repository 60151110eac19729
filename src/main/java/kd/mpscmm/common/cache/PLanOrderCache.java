/*
 * Keeps a flag per plan order in one distributed cache region, keyed by a fixed prefix plus the
 * order id; the writer stores a string with a timeout and the reader turns it back into a boolean.
 */
package kd.mpscmm.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 计划订单投放中标记（分布式缓存）
 */
public class PLanOrderCache {

	private static final String REGION = "mpscmm-msplan-business";
	private static final String DROP_KEY = "planorder_drop_";

	private static DistributeSessionlessCache getCache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	/**
	 * 标记计划订单投放中
	 */
	public static void updateCrtlStrgyCache(String planOrderId, String value) {
		// The timeout argument is 10 * 60 = 600, so an entry nobody rewrites drops out of the
		// cache after that span.
		getCache().put(DROP_KEY + planOrderId, value, 10 * 60);
	}

	/**
	 * 计划订单是否投放中
	 */
	public static boolean getPlanOrderDropStatus(String planOrderId) {
		// parseBoolean gives true only for "true" in any letter case; a missing or expired entry
		// (null) or any other text reads as not dropping.
		return Boolean.parseBoolean((String) getCache().get(DROP_KEY + planOrderId));
	}
}

// Stand-in for the Kingdee BOS platform: the cache factory; regions are held in memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public abstract class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory() {
	};

	/**
	 * Regions live in this process's map, not shared between servers like the platform's
	 * distributed cache; an expired value is dropped only when it is read.
	 */
	private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("default");
	}

	public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return regions.computeIfAbsent(region, k -> new MemoryCache());
	}

	/** 清空全部缓存区（宿主重新开始） */
	public synchronized void clear() {
		regions.clear();
	}

	private static final class MemoryCache implements DistributeSessionlessCache {
		private final Map<String, Object[]> values = new HashMap<>();

		@Override
		public synchronized Object get(String key) {
			Object[] value = values.get(key);
			if (value != null && System.currentTimeMillis() > (Long) value[1]) {
				values.remove(key);
				return null;
			}
			return value == null ? null : value[0];
		}

		@Override
		public Object get(String type, String key) {
			return get(type + "." + key);
		}

		@Override
		public synchronized void put(String key, String value, int timeoutSeconds) {
			values.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
		}

		@Override
		public void put(String type, String key, String value, int timeoutSeconds) {
			put(type + "." + key, value, timeoutSeconds);
		}

		@Override
		public synchronized void remove(String key) {
			values.remove(key);
		}
	}
}

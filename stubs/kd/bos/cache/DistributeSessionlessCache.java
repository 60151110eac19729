// Stand-in for the Kingdee BOS platform: a distributed cache region (in memory here), values with a timeout.
package kd.bos.cache;

public interface DistributeSessionlessCache {

	Object get(String key);

	Object get(String type, String key);

	void put(String key, String value, int timeoutSeconds);

	void put(String type, String key, String value, int timeoutSeconds);

	void remove(String key);
}

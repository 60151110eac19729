// Stand-in for the Kingdee BOS platform: the cache of a form page.
package kd.bos.form;

public interface IPageCache {

	String get(String key);

	void put(String key, String value);
}

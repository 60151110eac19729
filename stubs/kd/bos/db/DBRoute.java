// Stand-in for the Kingdee BOS platform: the database route of a statement.
package kd.bos.db;

public class DBRoute {

	public DBRoute(String routeKey) {
	}
}

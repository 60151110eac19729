// Stand-in for the Kingdee BOS platform: the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}

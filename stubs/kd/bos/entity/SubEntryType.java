// Stand-in for the Kingdee BOS platform: the row type of an entry under an entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

	public SubEntryType(String name) {
		super(name);
	}
}

// Stand-in for the Kingdee BOS platform: the row type of a bill's link (source tracking) entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

	public LinkEntryType(String name) {
		super(name);
	}
}

// Stand-in for the Kingdee BOS platform: an entry (collection of rows) of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryProp implements IDataEntityProperty {

	private final String name;
	private final IDataEntityType itemType;
	private IDataEntityType parent;

	public EntryProp(String name, IDataEntityType itemType) {
		this.name = name;
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public LocaleString getDisplayName() {
		return itemType.getDisplayName();
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public IDataEntityType getItemType() {
		return itemType;
	}
}

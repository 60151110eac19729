// Stand-in for the Kingdee BOS platform: an entry (collection of rows) of an entity type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	private final IDataEntityType itemType;

	public EntryProp(String name, IDataEntityType itemType) {
		setName(name);
		this.itemType = itemType;
	}

	@Override
	public LocaleString getDisplayName() {
		return itemType.getDisplayName();
	}

	public IDataEntityType getItemType() {
		return itemType;
	}
}

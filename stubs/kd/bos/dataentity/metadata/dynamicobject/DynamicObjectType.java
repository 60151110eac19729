// Stand-in for the Kingdee BOS platform: the type of a dynamic object, its name and declared properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private LocaleString displayName;
	private IDataEntityType parent;
	private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	/** 声明的属性（含分录） */
	public Map<String, IDataEntityProperty> getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public void addProperty(IDataEntityProperty property) {
		properties.put(property.getName(), property);
		if (property instanceof EntryProp) {
			((EntryProp) property).setParent(this);
			((DynamicObjectType) ((EntryProp) property).getItemType()).setParent(this);
		} else if (property instanceof DynamicProperty) {
			((DynamicProperty) property).setParent(this);
		}
	}

	/**
	 * 分录的行类型：声明过的分录取其类型，否则首次使用时建立
	 */
	public DynamicObjectType getEntryType(String entryName) {
		IDataEntityProperty property = properties.get(entryName);
		if (property instanceof EntryProp) {
			return (DynamicObjectType) ((EntryProp) property).getItemType();
		}
		EntryType entryType = new EntryType(entryName);
		addProperty(new EntryProp(entryName, entryType));
		return entryType;
	}
}

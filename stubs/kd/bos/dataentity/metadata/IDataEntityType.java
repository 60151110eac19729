// Stand-in for the Kingdee BOS platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();
}

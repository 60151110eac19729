// Stand-in for the Kingdee BOS platform: fills the reference data of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}

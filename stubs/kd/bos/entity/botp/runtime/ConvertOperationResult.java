// Stand-in for the Kingdee BOS platform: the result of a push: bill reports and the target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targetDataObjects = new ArrayList<>();
	private String message = "";

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<DynamicObject> getTargetDataObjects() {
		return targetDataObjects;
	}

	public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider refDataProvider, MainEntityType targetType) {
		refDataProvider.fillReferenceData(targetDataObjects.toArray(), targetType);
		return targetDataObjects;
	}
}

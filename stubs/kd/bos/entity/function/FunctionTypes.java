// Stand-in for the Kingdee BOS platform: the formula function list.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

	private final List<FunctionType> functionTypes = new ArrayList<>();

	public static FunctionTypes getCommonFuncs() {
		return new FunctionTypes();
	}

	public List<FunctionType> getFunctionTypes() {
		return functionTypes;
	}

	public static String serializeToXML(FunctionTypes functionTypes) {
		return "";
	}
}

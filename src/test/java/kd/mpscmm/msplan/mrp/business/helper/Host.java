/*
 * Static helpers the tests share for building and storing DynamicObjects. set fills an object from
 * alternating name and value arguments, and save stores it through SaveServiceHelper and returns
 * the same object. save(entity, pairs) chains newDynamicObject, set and save.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's part in the tests: objects put into the stand-in's store. */
final class Host {

	private Host() {
	}

	static BigDecimal dec(String value) {
		return new BigDecimal(value);
	}

	/** Sets name, value pairs. */
	static DynamicObject set(DynamicObject obj, Object... pairs) {
		// Pairs must alternate a String name and a value. An odd count throws
		// ArrayIndexOutOfBoundsException on pairs[i + 1], and a non-String name throws
		// ClassCastException. Later pairs override earlier ones for the same name.
		for (int i = 0; i < pairs.length; i += 2) {
			obj.set((String) pairs[i], pairs[i + 1]);
		}
		return obj;
	}

	static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	static DynamicObject save(String entity, Object... pairs) {
		return save(set(BusinessDataServiceHelper.newDynamicObject(entity), pairs));
	}
}

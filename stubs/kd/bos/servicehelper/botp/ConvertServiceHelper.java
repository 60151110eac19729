// Stand-in for the Kingdee BOS platform: BOTP conversion; rules are given by the host.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		throw new UnsupportedOperationException("push");
	}
}

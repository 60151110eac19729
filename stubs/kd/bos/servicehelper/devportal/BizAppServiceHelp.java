// Stand-in for the Kingdee BOS platform: business apps; an app's id is its number here.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

	public static String getAppIdByAppNumber(String appNumber) {
		// Returns the number itself as the id, unlike the platform, which looks the app's id up by
		// its number.
		return appNumber;
	}
}

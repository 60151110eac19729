// Stand-in for the Kingdee BOS platform: calls a service of another app; the service class is found by its name.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {

	/**
	 * 调用 kd.{cloudId}.{appId}.mservice.{ServiceName}Impl 的方法
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... params) {
		String className = "kd." + cloudId + "." + appId + ".mservice." + Character.toUpperCase(serviceName.charAt(0))
				+ serviceName.substring(1) + "Impl";
		try {
			Class<?> serviceClass = Class.forName(className);
			for (Method method : serviceClass.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
					return (T) method.invoke(serviceClass.getDeclaredConstructor().newInstance(), params);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("service " + serviceName + "." + methodName + " failed", e);
		}
		throw new IllegalStateException("no service " + serviceName + "." + methodName);
	}
}

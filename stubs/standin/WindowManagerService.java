/*
 * Stand-in for the phone's window manager service (IWindowManager). It keeps the animation scales
 * by index, each starting at 1.0 as on a phone, and hands every other call on to Robolectric's own
 * window service. register() puts it in place of the "window" service before an activity starts.
 */
package standin;

import android.os.ServiceManager;
import android.view.IWindowManager;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.shadows.ShadowServiceManager;

public final class WindowManagerService implements InvocationHandler {

	private final Map<Integer, Float> mAnimationScales = new HashMap<>();
	private final IWindowManager mHost;

	private WindowManagerService(IWindowManager host) {
		mHost = host;
	}

	/** Registers the stand-in as the "window" service and returns it. */
	public static IWindowManager register() {
		IWindowManager host = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
		IWindowManager service = (IWindowManager) Proxy.newProxyInstance(
				IWindowManager.class.getClassLoader(), new Class<?>[] {IWindowManager.class},
				new WindowManagerService(host));
		ShadowServiceManager.addBinderService("window", IWindowManager.class, service);
		return service;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "getAnimationScale":
			return mAnimationScales.getOrDefault((Integer) args[0], 1.0f);
		case "setAnimationScale":
			mAnimationScales.put((Integer) args[0], (Float) args[1]);
			return null;
		default:
			try {
				return method.invoke(mHost, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}

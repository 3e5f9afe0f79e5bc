/*
 * Reads Android system properties through reflection on the hidden SystemProperties class and
 * caches the method it looks up.
 */
package com.teltario.arserverapi;

import java.lang.reflect.Method;

public class SystemPropertyReader {

	private static volatile Method getPropertyMethod = null;
	private static volatile Method setPropertyMethod = null;

	public static String getSystemProperty(String key, String defValue) {
		String value = defValue;
		try {
			// Double-checked locking on a volatile field makes the reflective lookup run once,
			// even with concurrent callers.
			if (getPropertyMethod == null) {
				synchronized (SystemPropertyReader.class) {
					if (getPropertyMethod == null) {
						Class<?> c = Class.forName("android.os.SystemProperties");
						getPropertyMethod = c.getDeclaredMethod("get", String.class, String.class);
					}
				}
			}
			value = (String) (getPropertyMethod.invoke(null, key, defValue));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return value;
	}

}

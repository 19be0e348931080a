/*
 * Maps each class key to one service object; lookup returns null for an unknown key, and register
 * replaces an existing entry.
 */
package app.client;

import java.util.Hashtable;

public class ServiceRegistry {

	Hashtable<Class<Object>, Object> services = new Hashtable<Class<Object>, Object>();

	public Object lookup(Class<Object> key) {
		return services.get(key);
	}

	public void register(Class<Object> key, Object dependency) {
		if (services.containsKey(key))
			services.remove(key);

		services.put(key, dependency);

	}

}

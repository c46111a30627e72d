// Stand-in for Facebook's Android SDK 3 (a sign-in service; not served here): a typed view of a
// JSON object. Factory.create gives a proxy whose getX / setX read and write the key "x" of its
// inner JSON object (camel case as snake case); a GraphObject value is stored as its JSON.
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * The interface declares only getInnerJSONObject, unlike the SDK's GraphObject, which also
 * declares asMap, cast, getProperty, setProperty and removeProperty; in this stub any proxy call
 * that is not handled by name, nor a getter or a one-argument setter, throws
 * UnsupportedOperationException.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {}

        public static GraphObject create(JSONObject json) {
            return create(json, GraphObject.class);
        }

        public static <T extends GraphObject> T create(Class<T> type) {
            return create(new JSONObject(), type);
        }

        public static <T extends GraphObject> T create(final JSONObject json, final Class<T> type) {
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if (name.equals("getInnerJSONObject")) {
                        return json;
                    } else if (name.equals("toString")) {
                        return type.getSimpleName() + json;
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.startsWith("set") && args != null && args.length == 1) {
                        Object value = args[0] instanceof GraphObject ? ((GraphObject) args[0]).getInnerJSONObject() : args[0];
                        json.put(key(name), value == null ? JSONObject.NULL : value);
                        return null;
                    } else if (name.startsWith("get")) {
                        Object value = json.opt(key(name));
                        if (value instanceof JSONObject && GraphObject.class.isAssignableFrom(method.getReturnType())) {
                            return create((JSONObject) value, method.getReturnType().asSubclass(GraphObject.class));
                        }
                        return value == JSONObject.NULL ? null : value;
                    }
                    throw new UnsupportedOperationException(name);
                }
            };
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
        }

        private static String key(String accessor) {
            String camel = accessor.substring(3);
            return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
        }
    }
}

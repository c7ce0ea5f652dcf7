// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class InterfaceProxy {
    private InterfaceProxy() {
    }

    /**
     * A call on the proxy: the interface method and its arguments.
     */
    public static final class Invocation {
        public final Method method;
        public final Object[] args;

        Invocation(Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }
    }

    /**
     * A proxy of the interface whose calls go to handler; Object's own methods are answered here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getProxy(Class<T> cls, Function<Invocation, Object> handler) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return cls.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            return handler.apply(new Invocation(method, args));
        });
    }
}

// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    /**
     * Instance fields of the class and its superclasses, made accessible where the module allows.
     */
    public static List<Field> fields(Class<?> cls, Predicate<Field> predicate) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                if (predicate != null && !predicate.test(field)) continue;
                field.trySetAccessible();
                fields.add(field);
            }
        }
        return fields;
    }

    public static List<Field> fields(Class<?> cls) {
        return fields(cls, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getField(Field field, Object obj) {
        try {
            field.trySetAccessible();
            return (T) field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The no-argument constructor's instance, null when there is none or it fails.
     */
    public static <T> T newInstance(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.trySetAccessible();
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Primitives, wrappers, text, numbers, enums and dates.
     */
    public static boolean isCommon(Class<?> cls) {
        if (cls == null) return false;
        return cls.isPrimitive() || cls == Boolean.class || cls == Character.class || CharSequence.class.isAssignableFrom(cls)
                || Number.class.isAssignableFrom(cls) || cls.isEnum() || Date.class.isAssignableFrom(cls)
                || Temporal.class.isAssignableFrom(cls);
    }

    /**
     * Loads, without initialising, each class under the class path's own class directories and
     * hands it to fn, for as long as fn returns goOn.
     */
    public static void consumerClasses(ToIntFunction<Class<?>> fn, int goOn) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources("");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                File dir = new File(root.toURI());
                if (!consumerClasses(dir, "", loader, fn, goOn)) return;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean consumerClasses(File dir, String pkg, ClassLoader loader, ToIntFunction<Class<?>> fn, int goOn) {
        File[] files = dir.listFiles();
        if (files == null) return true;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                if (!consumerClasses(file, pkg + name + '.', loader, fn, goOn)) return false;
            } else if (name.endsWith(".class") && !name.equals("module-info.class")) {
                Class<?> cls;
                try {
                    cls = Class.forName(pkg + name.substring(0, name.length() - 6), false, loader);
                } catch (Throwable e) {
                    continue;
                }
                if (fn.applyAsInt(cls) != goOn) return false;
            }
        }
        return true;
    }
}

// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public final class TypeHelp {
    private TypeHelp() {
    }

    /**
     * The class bound to base's type variable as seen from sub, null when it is not bound.
     */
    @SuppressWarnings("unchecked")
    public static <C extends Class<?>> C getParameterizedType(Class<?> sub, Class<?> base, String typeVariable) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        if (!bind(sub, base, bindings)) return null;
        for (TypeVariable<?> variable : base.getTypeParameters()) {
            if (variable.getName().equals(typeVariable)) return (C) toClass(resolve(variable, bindings));
        }
        return null;
    }

    private static boolean bind(Type type, Class<?> base, Map<TypeVariable<?>, Type> bindings) {
        Class<?> cls = toClass(type);
        if (cls == null) return false;
        if (type instanceof ParameterizedType) {
            TypeVariable<?>[] variables = cls.getTypeParameters();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            for (int i = 0; i < variables.length; i++) bindings.put(variables[i], args[i]);
        }
        if (cls == base) return true;
        if (cls.getGenericSuperclass() != null && bind(cls.getGenericSuperclass(), base, bindings)) return true;
        for (Type i : cls.getGenericInterfaces()) {
            if (bind(i, base, bindings)) return true;
        }
        return false;
    }

    private static Type resolve(Type type, Map<TypeVariable<?>, Type> bindings) {
        while (type instanceof TypeVariable && bindings.containsKey(type)) type = bindings.get(type);
        return type;
    }

    /**
     * The fields declared with a type variable, resolved against the superclass's type arguments;
     * deep also walks the superclass's own superclasses.
     */
    public static Map<Field, Type> fieldType(Type genericSuperclass, boolean deep) {
        Map<Field, Type> result = new HashMap<>();
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        for (Type type = genericSuperclass; type != null && toClass(type) != Object.class; ) {
            Class<?> cls = toClass(type);
            if (cls == null) break;
            if (type instanceof ParameterizedType) {
                TypeVariable<?>[] variables = cls.getTypeParameters();
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                for (int i = 0; i < variables.length; i++) bindings.put(variables[i], resolve(args[i], bindings));
            }
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !(field.getGenericType() instanceof TypeVariable)) continue;
                Type resolved = resolve(field.getGenericType(), bindings);
                if (!(resolved instanceof TypeVariable)) result.put(field, resolved);
            }
            if (!deep) break;
            type = cls.getGenericSuperclass();
        }
        return result;
    }

    /**
     * The raw class of a type, null when it has none.
     */
    public static Class<?> toClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return toClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? null : component.arrayType();
        }
        return null;
    }
}

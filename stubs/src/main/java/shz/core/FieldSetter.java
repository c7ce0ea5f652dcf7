// Small stand-in for the shz.core library of this project's maker: only the members this project calls.
package shz.core;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Date;

public final class FieldSetter {
    private FieldSetter() {
    }

    /**
     * Converts a text, number, boolean or date value to the target type; a value of that type, or
     * null, is returned as it is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T cast(Object val, Class<T> type) {
        Class<?> target = wrap(type);
        if (val == null || target.isInstance(val)) return (T) val;
        if (target == String.class) return (T) val.toString();
        if (target.isEnum()) {
            if (val instanceof Number) return (T) target.getEnumConstants()[((Number) val).intValue()];
            return (T) Enum.valueOf((Class<Enum>) target, val.toString().trim());
        }
        if (target == Boolean.class) {
            if (val instanceof Number) return (T) Boolean.valueOf(((Number) val).intValue() != 0);
            String s = val.toString().trim();
            return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
        }
        if (target == Character.class) return (T) Character.valueOf(val.toString().charAt(0));
        if (Number.class.isAssignableFrom(target)) {
            BigDecimal n = val instanceof Boolean ? ((Boolean) val ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(val.toString().trim());
            if (target == Long.class) return (T) Long.valueOf(n.longValue());
            if (target == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (target == Short.class) return (T) Short.valueOf(n.shortValue());
            if (target == Byte.class) return (T) Byte.valueOf(n.byteValue());
            if (target == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (target == Float.class) return (T) Float.valueOf(n.floatValue());
            if (target == BigInteger.class) return (T) n.toBigInteger();
            return (T) n;
        }
        LocalDateTime dateTime = toLocalDateTime(val);
        if (dateTime == null) throw new ClassCastException(val.getClass().getName() + " -> " + type.getName());
        if (target == LocalDateTime.class) return (T) dateTime;
        if (target == LocalDate.class) return (T) dateTime.toLocalDate();
        if (target == LocalTime.class) return (T) dateTime.toLocalTime();
        Instant instant = dateTime.atZone(ZoneId.systemDefault()).toInstant();
        if (target == Instant.class) return (T) instant;
        if (target == Timestamp.class) return (T) Timestamp.valueOf(dateTime);
        if (target == java.sql.Date.class) return (T) java.sql.Date.valueOf(dateTime.toLocalDate());
        if (target == Time.class) return (T) Time.valueOf(dateTime.toLocalTime());
        if (target == Date.class) return (T) Date.from(instant);
        throw new ClassCastException(val.getClass().getName() + " -> " + type.getName());
    }

    private static LocalDateTime toLocalDateTime(Object val) {
        if (val instanceof Timestamp) return ((Timestamp) val).toLocalDateTime();
        if (val instanceof java.sql.Date) return ((java.sql.Date) val).toLocalDate().atStartOfDay();
        if (val instanceof Time) return ((Time) val).toLocalTime().atDate(LocalDate.of(1970, 1, 1));
        if (val instanceof Date) return LocalDateTime.ofInstant(((Date) val).toInstant(), ZoneId.systemDefault());
        if (val instanceof LocalDateTime) return (LocalDateTime) val;
        if (val instanceof LocalDate) return ((LocalDate) val).atStartOfDay();
        if (val instanceof LocalTime) return ((LocalTime) val).atDate(LocalDate.of(1970, 1, 1));
        if (val instanceof OffsetDateTime) return ((OffsetDateTime) val).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        if (val instanceof Instant) return LocalDateTime.ofInstant((Instant) val, ZoneId.systemDefault());
        if (val instanceof Number) return LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) val).longValue()), ZoneId.systemDefault());
        if (val instanceof CharSequence) {
            String s = val.toString().trim().replace(' ', 'T');
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
            if (s.length() <= 8) return LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1));
            return LocalDateTime.parse(s);
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /**
     * Sets the field, casting the value when its type differs; null leaves a primitive unchanged.
     */
    public static void simpleSet(Field field, Object target, Object value) {
        if (value == null && field.getType().isPrimitive()) return;
        try {
            field.trySetAccessible();
            field.set(target, cast(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Maps the boxed Java value classes and BigDecimal to named value types, in both directions, for
 * classes and for runtime values.
 */
package net.elsaza.live.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

public enum PrimitiveType implements Serializable {
    INT(Integer.class),
    FLOAT(Float.class),
    STRING(String.class),
    BOOL(Boolean.class),
    LONG(Long.class),
    BYTE(Byte.class),
    SHORT(Short.class),
    DOUBLE(Double.class),
    BIG_DECIMAL(BigDecimal.class);

    public static final Set<Class<?>> PRIMITIVE_TYPES = Sets.newHashSet(Float.class, Integer.class, String.class, Boolean.class, Double.class, Long.class, Short.class, Byte.class, BigDecimal.class);

    private final Class<?> clazz;

    PrimitiveType(final Class<?> clazz) {
        this.clazz = clazz;
    }

    /**
     * Checks constants in declaration order with isInstance, so subclasses match too; a null or an
     * unlisted type such as a Character falls through to STRING, while 5L gives LONG.
     */
    public static PrimitiveType fromValue(final Object value) {
        for (final PrimitiveType type : values()) {
            if (type.isInstance(value)) {
                return type;
            }
        }
        return STRING;
    }

    /**
     * Exact membership test, unlike fromValue, so a subclass of BigDecimal is not primitive here.
     */
    public static boolean isPrimitive(final Class<?> clazz) {
        return PRIMITIVE_TYPES.contains(clazz);
    }

    /**
     * Compares classes by identity, so only the listed classes map: int.class throws
     * IllegalArgumentException, and null returns null.
     */
    public static PrimitiveType fromClass(final Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        for (final PrimitiveType type : values()) {
            if (type.clazz == clazz) {
                return type;
            }
        }
        throw new IllegalArgumentException("cannot map java class " + clazz + " to a primitive type.");
    }

    public static Class<?> toClass(final PrimitiveType type) {
        if (type == null) {
            return Object.class;
        }
        return type.toClass();
    }

    private boolean isInstance(final Object obj) {
        return clazz.isInstance(obj);
    }

    public Class<?> toClass() {
        return clazz;
    }
}

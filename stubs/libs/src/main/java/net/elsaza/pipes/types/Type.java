// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.types;

import java.math.BigDecimal;
import java.util.Locale;

// A pipes value type. cast converts a value to the type, or gives null when it cannot.
public abstract class Type<T> {
    public static final Type<Object> OBJECT = new Type<>("object") {
        @Override
        public Object cast(Object value) {
            if (value instanceof Number && !(value instanceof Double))
                return ((Number) value).doubleValue();
            if (value instanceof CharSequence && !(value instanceof String))
                return value.toString();
            return value;
        }
    };

    public static final Type<String> STRING = new Type<>("string") {
        @Override
        public String cast(Object value) {
            if (value == null || value instanceof String)
                return (String) value;
            if (value instanceof Number)
                return formatNumber((Number) value);
            return value.toString();
        }
    };

    public static final Type<Double> NUMBER = new Type<>("number") {
        @Override
        public Double cast(Object value) {
            if (value == null || value instanceof Double)
                return (Double) value;
            if (value instanceof Number)
                return ((Number) value).doubleValue();
            if (value instanceof CharSequence) {
                try {
                    return Double.parseDouble(value.toString().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
    };

    public static final Type<Boolean> BOOLEAN = new Type<>("boolean") {
        @Override
        public Boolean cast(Object value) {
            if (value == null || value instanceof Boolean)
                return (Boolean) value;
            if (value instanceof Number)
                return ((Number) value).doubleValue() != 0;
            if (value instanceof CharSequence) {
                String s = value.toString().trim().toLowerCase(Locale.ROOT);
                if (s.equals("true")) return true;
                if (s.equals("false")) return false;
            }
            return null;
        }
    };

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public abstract T cast(Object value);

    // The type a value already has: numbers, strings and booleans their own, anything else object.
    public static Type<?> infer(Object value) {
        if (value instanceof Number)
            return NUMBER;
        if (value instanceof CharSequence)
            return STRING;
        if (value instanceof Boolean)
            return BOOLEAN;
        return OBJECT;
    }

    @Override
    public String toString() {
        return name;
    }

    private static String formatNumber(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                return Double.toString(d);
            if (d == 0)
                return "0";
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        }
        return number.toString();
    }
}

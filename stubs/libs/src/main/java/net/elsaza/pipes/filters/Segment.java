// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes.filters;

import java.util.Objects;

import net.elsaza.pipes.types.Type;
import net.elsaza.pipes.util.Escapes;

// One piece of a term: Literal, Star (any run of characters), Question (one character) or Range.
public abstract class Segment {
    private Segment() {
    }

    public static final class Literal extends Segment {
        private final Object value;

        public Literal(Object value) {
            this.value = value;
        }

        public Object value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Literal && Objects.equals(value, ((Literal) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return value instanceof CharSequence ? Escapes.formatString(value.toString()) : Type.STRING.cast(value);
        }
    }

    public static final class Star extends Segment {
        public static final Star INSTANCE = new Star();

        @Override
        public boolean equals(Object o) {
            return o instanceof Star;
        }

        @Override
        public int hashCode() {
            return 42;
        }

        @Override
        public String toString() {
            return "*";
        }
    }

    public static final class Question extends Segment {
        public static final Question INSTANCE = new Question();

        @Override
        public boolean equals(Object o) {
            return o instanceof Question;
        }

        @Override
        public int hashCode() {
            return 43;
        }

        @Override
        public String toString() {
            return "?";
        }
    }

    // Values between lower and upper; a null bound is open.
    public static final class Range extends Segment {
        private final Object lower;
        private final Object upper;
        private final boolean includesLower;
        private final boolean includesUpper;

        public Range(Object lower, Object upper, boolean includesLower, boolean includesUpper) {
            this.lower = lower;
            this.upper = upper;
            this.includesLower = includesLower;
            this.includesUpper = includesUpper;
        }

        public Object lower() {
            return lower;
        }

        public Object upper() {
            return upper;
        }

        public boolean includesLower() {
            return includesLower;
        }

        public boolean includesUpper() {
            return includesUpper;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Range))
                return false;
            Range that = (Range) o;
            return Objects.equals(lower, that.lower) && Objects.equals(upper, that.upper)
                    && includesLower == that.includesLower && includesUpper == that.includesUpper;
        }

        @Override
        public int hashCode() {
            return Objects.hash(lower, upper, includesLower, includesUpper);
        }

        @Override
        public String toString() {
            return (includesLower ? "[" : "{") + bound(lower) + " TO " + bound(upper) + (includesUpper ? "]" : "}");
        }

        private static String bound(Object value) {
            if (value == null)
                return "*";
            return value instanceof CharSequence ? Escapes.formatString(value.toString()) : Type.STRING.cast(value);
        }
    }
}

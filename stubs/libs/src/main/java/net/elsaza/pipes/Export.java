// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Exposes a method as a pipes function; without names the method's own name is used.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Export {
    String[] value() default {};
}

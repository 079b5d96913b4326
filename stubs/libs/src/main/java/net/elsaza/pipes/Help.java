// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Help data of an exported function; omit = true keeps it out of the help listing.
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Help {
    boolean omit() default false;
}

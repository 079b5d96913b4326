// Stand-in for the maker's pipes library: only the members this project calls.
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks an exported function whose result must not be folded into a constant.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DoNotOptimize {
}

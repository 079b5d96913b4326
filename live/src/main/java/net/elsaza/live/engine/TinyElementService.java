/*
 * Per-type element contract: validate, describe, register into a handle and test, with type()
 * naming the handled element class.
 */
package net.elsaza.live.engine;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ValidationBuilder;

public interface TinyElementService<T> {
    ValidationBuilder validate(T element);

    ElementInfo describe(T element);

    ElementHandle register(T element) throws Exception;

    ElementState test(T element) throws Exception;

    Class<T> type();
}

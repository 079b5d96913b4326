/*
 * Lets a type report a Boolean builtin flag through getBuiltin.
 */
package net.elsaza.live.model;

public interface CanBeBuiltin {
    Boolean getBuiltin();
}

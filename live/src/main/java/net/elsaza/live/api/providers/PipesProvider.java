/*
 * Registers modules, as objects or classes, and named constructor classes.
 */
package net.elsaza.live.api.providers;

public interface PipesProvider {
    void addInstanceModule(Object module);

    void addStaticModule(Class<?> module);

    void addConstructor(String name, Class<?> constructorClass);
}

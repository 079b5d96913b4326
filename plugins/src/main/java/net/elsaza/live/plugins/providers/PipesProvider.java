/*
 * Contract for registering module objects, module classes, and classes under a string code.
 */
package net.elsaza.live.plugins.providers;

public interface PipesProvider {
    void addInstanceModule(Object module);
    void addStaticModule(Class<?> aClass);
    void addConstructor(String code, Class<?> aClass);
}

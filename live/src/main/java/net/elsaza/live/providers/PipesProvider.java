/*
 * Contract for registering modules as instances or by static class, and for adding named
 * constructor types and declarers.
 */
package net.elsaza.live.providers;

import net.elsaza.pipes.Declarer;

public interface PipesProvider {
    void addInstanceModule(Object module) throws Exception;

    void addStaticModule(Class<?> moduleType) throws Exception;

    void addConstructor(String name, Class<?> constructorType) throws Exception;

    void addDeclarer(String name, Declarer declarer) throws Exception;
}

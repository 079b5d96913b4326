/*
 * acceptsType tells whether a type string is handled; the others register or test a definition
 * with a config of class type().
 */
package net.elsaza.live.engine;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;

public interface TinyIntegrationService<T> {
    boolean acceptsType(String type);

    ElementHandle registerWithConfig(IntegrationDef def, T config) throws Exception;

    ElementState testWithConfig(IntegrationDef def, T config) throws Exception;

    Class<T> type();
}

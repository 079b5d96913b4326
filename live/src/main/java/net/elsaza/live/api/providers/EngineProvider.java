/*
 * Engine hook that receives integration and datasource definitions and has the engine create them.
 */
package net.elsaza.live.api.providers;

import net.elsaza.live.api.definitions.DatasourceDef;
import net.elsaza.live.api.definitions.IntegrationDef;

public interface EngineProvider {
    void createIntegration(IntegrationDef integration);

    void createDatasource(DatasourceDef datasource);
}

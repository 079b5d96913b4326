/*
 * Contract that accepts integration and datasource definitions to create; implementers decide what
 * creation means.
 */
package net.elsaza.live.plugins.providers;

import net.elsaza.live.plugins.definitions.DatasourceDef;
import net.elsaza.live.plugins.definitions.IntegrationDef;

public interface EngineProvider {
    void createIntegration(IntegrationDef integrationDef);
    void createDatasource(DatasourceDef datasource);
}

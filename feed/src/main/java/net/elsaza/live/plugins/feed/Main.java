/*
 * Plugin entry point. It creates one FeedServiceImpl and shares it between the plugin service
 * registry and the "/feed" web resource. It also installs the pipe function module, applies the
 * default web setup and exports the api package.
 */
package net.elsaza.live.plugins.feed;

import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.plugins.feed.api.FeedService;
import net.elsaza.live.util.PluginUtils;

public class Main implements LivePlugin {
    @Override
    public void start(Live live) throws Exception {
        FeedServiceImpl feedService = new FeedServiceImpl();
        live.system().registerPluginService(FeedService.class, feedService);
        live.pipes().addInstanceModule(new FeedFunctions(live.data().getContext()));

        live.web().addService("/feed",
                new FeedResource(live.engine(), feedService));

        PluginUtils.defaultWebSetup(live);
        live.exportPackage("net.elsaza.live.plugins.feed.api");
    }
}

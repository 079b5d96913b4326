/*
 * Starts the messenger plugin by building its managers, resolvers, connection registry and event
 * filters, and handing them to one MessengerServiceImpl. It then registers that service and a
 * search service with the platform and exports their API packages. It mounts the REST resource at
 * the web root and declares the two messenger permissions with English and Brazilian Portuguese
 * descriptions. Objects are built in dependency order: the user resolver feeds the room resolver,
 * which feeds ChatManager, and ChatManager with UserRoomSettingsManager feeds the event filters.
 * One ChatManager instance is shared by the service, the event filters and the searchable message
 * handler.
 */
package net.elsaza.live.plugins.messenger;

import net.elsaza.live.EntityContext;
import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.PermissionDetails;
import net.elsaza.live.plugins.messenger.api.MessengerEventFilters;
import net.elsaza.live.plugins.messenger.api.MessengerResource;
import net.elsaza.live.plugins.messenger.api.MessengerService;
import net.elsaza.live.plugins.messenger.api.MessengerServiceImpl;
import net.elsaza.live.plugins.messenger.chat.ChatManager;
import net.elsaza.live.plugins.messenger.chat.ControlActionsManager;
import net.elsaza.live.plugins.messenger.chat.MessagesManager;
import net.elsaza.live.plugins.messenger.chat.UserRoomSettingsManager;
import net.elsaza.live.plugins.messenger.connections.MessengerConnectionsRegistry;
import net.elsaza.live.plugins.messenger.data.RoomDataResolver;
import net.elsaza.live.plugins.messenger.data.UserDataResolver;
import net.elsaza.live.plugins.messenger.search.SearchService;
import net.elsaza.live.plugins.messenger.search.SearchServiceImpl;
import net.elsaza.live.plugins.messenger.search.SearchableMessageHandler;
import net.elsaza.live.util.PluginUtils;

public class Main implements LivePlugin {
    @Override
    public void start(Live live) throws Exception {
        PluginUtils.defaultWebSetup(live);

        // The entity context from the data layer is the only input UserDataResolver needs, and
        // every other resolver builds on that resolver.
        EntityContext context = live.data().getContext();
        UserDataResolver userDataResolver = new UserDataResolver(context);
        RoomDataResolver roomResolver = new RoomDataResolver(userDataResolver);
        ChatManager chatManager = new ChatManager(live.settings().home(), roomResolver);
        MessagesManager messagesManager = new MessagesManager(live);
        UserRoomSettingsManager userRoomSettingsManager = new UserRoomSettingsManager(live.settings());
        ControlActionsManager controlActionsManager = new ControlActionsManager(live);
        // The registry gets the same ControlActionsManager instance that is later passed to the
        // service, so both hold one shared object.
        MessengerConnectionsRegistry messengerConnectionsRegistry = new MessengerConnectionsRegistry(controlActionsManager);
        MessengerEventFilters messengerEventFilters = new MessengerEventFilters(chatManager, userRoomSettingsManager);
        MessengerServiceImpl messengerService = new MessengerServiceImpl(
                live,
                chatManager,
                messagesManager,
                controlActionsManager,
                messengerEventFilters,
                messengerConnectionsRegistry,
                userRoomSettingsManager,
                userDataResolver);
        SearchService searchService = new SearchServiceImpl(live);

        // Both services are registered under their interface types, so lookups by MessengerService
        // or SearchService return these instances.
        live.system().registerPluginService(MessengerService.class, messengerService);
        live.system().registerPluginService(SearchService.class, searchService);
        live.exportPackage("net.elsaza.live.plugins.messenger.api");
        live.exportPackage("net.elsaza.live.plugins.messenger.search");

        // The handler is registered with the same searchService instance that MessengerResource
        // receives below.
        SearchableMessageHandler searchableMessageHandler = new SearchableMessageHandler(live, chatManager);
        live.describeAction("Registering message type event searchable handler",
                searchService.registerSearchableEventHandler(searchableMessageHandler));

        // The resource is given the concrete MessengerServiceImpl, not the MessengerService
        // interface, because it calls room, message and feed methods that the interface does not
        // declare.
        live.web().addService("/", new MessengerResource(messengerService, searchService));

        // The permission ids come from MessengerPermission, the same constants the resource's
        // @NeedsAuthority annotations reference.
        PermissionDetails usePermission = new PermissionDetails(MessengerPermission.USE_MESSENGER, "View messenger chat rooms");
        usePermission.addDescription("pt_br", "Visualizar salas de mensagens");

        PermissionDetails createPermission = new PermissionDetails(MessengerPermission.CREATE_ROOMS, "Create messenger chat rooms");
        createPermission.addDescription("pt_br", "Criar salas de mensagens");

        live.auth().addPermission(usePermission);
        live.auth().addPermission(createPermission);
    }
}

/*
 * Plugin entry point that builds the annotation services and connects them to the platform. It
 * creates the timeline and marker queriers and the annotation service behind a semaphore wrapper.
 * It hooks into the messenger, search and health-check plugins when they are present. It also
 * clears a dashboard's timeline settings when that dashboard is deleted. Last, it mounts the web
 * resources and the ANNOTATIONS widget handler, declares the edit permission, and exports the api
 * package and two services for other plugins.
 */
package net.elsaza.live.plugins.annotations;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import net.elsaza.live.EntityEvent;
import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.PermissionDetails;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.model.Dashboard;
import net.elsaza.live.plugins.annotations.annotations.AnnotationResource;
import net.elsaza.live.plugins.annotations.annotations.AnnotationServiceImpl;
import net.elsaza.live.plugins.annotations.annotations.SemaphoreAnnotationService;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.live.plugins.annotations.api.AnnotationsQueryResource;
import net.elsaza.live.plugins.annotations.api.AnnotationsQueryServiceImpl;
import net.elsaza.live.plugins.annotations.markers.MainMarkersQuerier;
import net.elsaza.live.plugins.annotations.markers.MarkersConfigService;
import net.elsaza.live.plugins.annotations.markers.MarkersQueryResource;
import net.elsaza.live.plugins.annotations.search.SearchableAnnotationHandler;
import net.elsaza.live.plugins.annotations.timeline.MainTimelineQuerier;
import net.elsaza.live.plugins.annotations.timeline.TimelineQueryHandler;
import net.elsaza.live.plugins.annotations.timeline.TimelineQueryResource;
import net.elsaza.live.plugins.annotations.timeline.TimelineResource;
import net.elsaza.live.plugins.annotations.timeline.TimelineService;
import net.elsaza.live.plugins.healthcheck.api.HealthcheckMonitorService;
import net.elsaza.live.plugins.messenger.api.MessengerService;
import net.elsaza.live.plugins.messenger.search.SearchService;
import net.elsaza.live.util.PluginUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main implements LivePlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);

    @Override
    public void start(Live live) throws Exception {
        Live.Engine engine = live.engine();
        SettingsNode home = live.settings().home();
        SettingsNode root = live.settings().root();
        LoggedUser loggedUser = live.auth().getLoggedUser();
        Live.System system = live.system();

        // Shared by `AnnotationServiceImpl` and the "/timeline-query" resource.
        final MainTimelineQuerier timelineQuerier = new MainTimelineQuerier(engine);
        final MarkersConfigService markersConfigService = new MarkersConfigService(home);
        // Shared by the annotation service and the "/markers-query" resource, which also gets the
        // same `markersConfigService`.
        final MainMarkersQuerier mainMarkerQuerier = new MainMarkersQuerier(live.queries(), markersConfigService);
        final AnnotationServiceImpl original = new AnnotationServiceImpl(live, home, timelineQuerier, mainMarkerQuerier);
        // The wrapper gets a fair semaphore with 16 permits. It, not `original`, is what the
        // "/annotations" resource and other plugins receive.
        final AnnotationService annotationService = new SemaphoreAnnotationService(new Semaphore(16, true), original);

        MessengerService messengerService = system.getPluginService(MessengerService.class);
        // A null service means the messenger plugin is absent, and registration is skipped.
        if (messengerService != null) {
            live.describeAction("Registering annotation type for messenger", messengerService.registerEventTypeFilter("__annotations"));
        }

        SearchService searchService = system.getPluginService(SearchService.class);
        // The search plugin is optional in the same way; with it absent, annotations get no
        // searchable handler.
        if (searchService != null) {
            SearchableAnnotationHandler searchableAnnotationHandler = new SearchableAnnotationHandler(live);
            live.describeAction("Registering annotation searchable handler", searchService.registerSearchableEventHandler(searchableAnnotationHandler));
        }

        // The health-check types are referenced only inside the nested resolver class. If that
        // plugin's classes are missing, the `NoClassDefFoundError` surfaces here and is only
        // logged, so the rest of start-up continues.
        try {
            new HealthcheckDependencyResolver().accept(live);
        } catch (NoClassDefFoundError e) {
            LOGGER.warn("Optional dependency plugin-healthcheck not found. The monitor will not start");
        }

        TimelineService timelineService = new TimelineService(root, home);
        // Runs after a dashboard entity operation; only deletes are acted on.
        live.data().addEntityPostListener(Dashboard.class, event -> {
            Object entity = event.entity();
            // The `instanceof` check guards the cast. Both timeline entries are then removed for
            // that dashboard id.
            if (event.type().equals(EntityEvent.Type.DELETE) && entity instanceof Dashboard) {
                Integer dashboardId = ((Dashboard) entity).getId();
                timelineService.deleteFromSettings(dashboardId);
                timelineService.deleteTimelineCoreConfigFromSettings(dashboardId);
            }
        });

        // This one instance backs both the "/annotationsQuery" resource and the plugin service
        // registered at the end.
        AnnotationsQueryServiceImpl annotationsQueryService = new AnnotationsQueryServiceImpl();
        AnnotationsQueryResource annotationsQueryResource = new AnnotationsQueryResource(annotationsQueryService);

        Live.Web web = live.web();
        web.addService("/annotations", new AnnotationResource(annotationService, loggedUser));
        web.addService("/timeline-query", new TimelineQueryResource(timelineQuerier));
        web.addService("/markers-query", new MarkersQueryResource(mainMarkerQuerier, markersConfigService));
        web.addService("/timeline", new TimelineResource(timelineService));
        web.addService("/annotationsQuery", annotationsQueryResource);
        web.addWidgetQueryHandler("ANNOTATIONS", new TimelineQueryHandler());

        // The id comes from `Permission`; a Portuguese description is added alongside the English
        // one.
        PermissionDetails editPermission = new PermissionDetails(Permission.EDIT_ANNOTATIONS, "Create/Edit annotations");
        editPermission.addDescription("pt_br", "Criar/Editar anotações");
        live.auth().addPermission(editPermission);

        PluginUtils.defaultWebSetup(live);

        live.exportPackage("net.elsaza.live.plugins.annotations.api");

        // Other plugins get the semaphore-wrapped service.
        system.registerPluginService(AnnotationService.class, annotationService);
        system.registerPluginService(AnnotationsQueryServiceImpl.class, annotationsQueryService);
    }

    private static class HealthcheckDependencyResolver implements Consumer<Live> {

        @Override
        public void accept(Live live) {
            try {
                // `requireNonNull` turns a missing health-check service into an exception that the
                // catch below logs.
                HealthcheckMonitorService monitorService = Objects.requireNonNull(live.system().getPluginService(HealthcheckMonitorService.class));
                monitorService.registerMonitor(live, new AnnotationsMonitor());
            } catch (Exception e) {
                // Only the monitor's class name is logged, not the exception itself.
                LOGGER.error("Unable to register healthcheck monitor {}", AnnotationsMonitor.class.getSimpleName());
            }
        }
    }
}

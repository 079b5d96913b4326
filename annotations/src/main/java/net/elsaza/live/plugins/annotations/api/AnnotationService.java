/*
 * Contract for storing annotations: fetch by uid, create or update, and delete, each with an
 * overload typed to a subclass of AnnotationData. It also adds hooks that register custom queriers
 * and return a Live.Action. ANNOTATIONS is the constant that the query service puts before the
 * filter clauses in the expression it builds.
 */
package net.elsaza.live.plugins.annotations.api;

import net.elsaza.live.Live;

public interface AnnotationService {
    String ANNOTATIONS = "__annotations";
    AnnotationData get(String uid) throws Exception;
    <T extends AnnotationData> T get(String uid, Class<T> clazz) throws Exception;
    AnnotationData createOrUpdate(AnnotationData annotation, boolean allowDifferentAuthor, boolean saveInSettings) throws Exception;
    <T extends AnnotationData> T createOrUpdate(T annotation, boolean allowDifferentAuthor, boolean saveInSettings, Class<T> clazz) throws Exception;
    AnnotationData delete(AnnotationData annotation, boolean allowDifferentAuthor) throws Exception;
    <T extends AnnotationData> T delete(T annotation, boolean allowDifferentAuthor, Class<T> clazz) throws Exception;
    Live.Action addCustomTimelineQuerier(Live live, TimelineQuerier timelineQuerier) throws Exception;
    /**
     * The default throws, so an implementation must override this to support marker queriers.
     */
    default Live.Action addCustomMarkerQuerier(Live live, MarkerQuerier markerQuerier) throws Exception {
        throw new Exception("Not implemented!");
    }

}

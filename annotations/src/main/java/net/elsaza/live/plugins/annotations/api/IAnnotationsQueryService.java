/*
 * Contract for the annotation filter registry and for building the query of the enabled filters.
 * AnnotationFilter is what each annotation source supplies: its src key, label and default color,
 * a clause for each request, and optional constants and an optional extra map.
 */
package net.elsaza.live.plugins.annotations.api;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.WidgetQueryRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAnnotationsQueryService {

    Live.Action register(@NotNull Live live, @NotNull AnnotationFilter filter) throws Exception;

    Query getQuery(@NotNull String interventionListExpression, WidgetQueryRequest request);

    interface AnnotationFilter {
        @NotNull String getSrc();
        @NotNull String getLabel();
        @NotNull String getDefaultColor();
        @NotNull String getQueryFilter(@NotNull WidgetQueryRequest request);
        /**
         * In AnnotationsQueryServiceImpl, null constants add no line to the built expression.
         */
        @Nullable String getConstants(@NotNull WidgetQueryRequest request);
        @Nullable Map<String, Object> getExtra();
    }

    CopyOnWriteArrayList<AnnotationFilter> getRegisteredFilters();
}

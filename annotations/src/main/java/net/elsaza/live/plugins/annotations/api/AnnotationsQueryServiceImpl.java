/*
 * Keeps the registry of annotation filters in a copy-on-write list and turns the enabled ones into
 * one query expression. register adds a filter unless one with the same src is already present,
 * and returns a Live.Action whose closeable removes it again. getQuery reads which srcs are shown
 * from the widget's chartSettings.annotations. It collects the constants and clauses of the
 * matching registered filters and joins them into a single expression. getRegisteredFilters hands
 * out the same list the registry uses.
 */
package net.elsaza.live.plugins.annotations.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elsaza.live.Live;
import net.elsaza.live.Query;
import net.elsaza.live.WidgetQueryRequest;

import org.jetbrains.annotations.NotNull;

public class AnnotationsQueryServiceImpl implements IAnnotationsQueryService {
    private final CopyOnWriteArrayList<AnnotationFilter> filters = new CopyOnWriteArrayList<>();

    @Override
    public Live.Action register(@NotNull Live live, @NotNull AnnotationFilter filter) throws Exception {
        String filterType = filter.getSrc();

        boolean filterTypeAlreadyExists = this.filters.stream().anyMatch(f -> f.getSrc().equals(filterType));

        // When the src is taken this returns null and nothing is added. Otherwise registerFilter
        // runs as an argument, so the filter is added before the action is described.
        return filterTypeAlreadyExists ? null : live.describeAction("Registered annotation filter type " + filterType, registerFilter(filter));
    }

    @Override
    public Query getQuery(@NotNull String interventionListExpression, WidgetQueryRequest request) {
        final String ANNOTATION_EXPRESSION = AnnotationService.ANNOTATIONS + " ";
        final String TIMESTAMP_REF = "\n.timestamp:begin";

        StringBuilder constantsExp = new StringBuilder();
        StringBuilder filtersExp = new StringBuilder("(");

        JsonElement chartSettings = request.config().getAsJsonObject().get("chartSettings");
        JsonObject chartSettingsObject = chartSettings != null ? chartSettings.getAsJsonObject() : null;
        assert chartSettingsObject != null;

        JsonArray annotations = chartSettingsObject.getAsJsonArray("annotations");
        ArrayList<String> enabledFilters = new ArrayList<>(Collections.emptyList());

        if (annotations != null) {
            for (int i = 0; i < annotations.size(); i++) {
                JsonObject annotationConfig = annotations.get(i).getAsJsonObject();
                // An entry counts only when it has both show and src and show is true; for example
                // {"src":"deploy","show":false} is skipped.
                if (annotationConfig.get("show") == null || annotationConfig.get("src") == null || !annotationConfig.get("show").getAsBoolean()) continue;

                enabledFilters.add(annotationConfig.get("src").getAsString());
            }
        }

        this.filters.forEach(filter -> {
            // Filters are visited in registration order, so the clauses appear in that order
            // whatever the order in chartSettings.
            if (enabledFilters.size() > 0 && enabledFilters.contains(filter.getSrc())) {
                String constants = filter.getConstants(request);
                if (constants != null) {
                    constantsExp.append(constants).append("\n");
                }

                String queryFilter = filter.getQueryFilter(request);
                // The first clause gets no separator and later ones get " || ", so two enabled
                // filters A and B give "((A) || (B))".
                String filtersSeparator = filtersExp.toString().equals("(") ? "" : " || ";
                filtersExp.append(filtersSeparator).append("(").append(queryFilter).append(")");
            }
        });
        filtersExp.append(")");

        // With no enabled filter the builder holds only "()", and null is returned instead of a
        // query.
        if (!filtersExp.toString().equals("()")) {
            // Built as the caller's expression, then each constants line, then "__annotations "
            // and the joined clauses, then a newline and ".timestamp:begin"; the request's span is
            // applied to the query.
            String expression = interventionListExpression + constantsExp + ANNOTATION_EXPRESSION
                    + filtersExp + TIMESTAMP_REF;
            return new Query(expression).span(request.span());
        }

        return null;
    }

    @Override
    public CopyOnWriteArrayList<AnnotationFilter> getRegisteredFilters() {
        return this.filters;
    }

    @NotNull
    private AutoCloseable registerFilter(@NotNull AnnotationFilter filter) {
        this.filters.add(filter);

        // The returned closeable unregisters with a list remove, which drops the first element
        // equal to the filter.
        return () -> {
            removeFilter(filter);
        };
    }

    private void removeFilter(AnnotationFilter filter) {
        this.filters.remove(filter);
    }
}

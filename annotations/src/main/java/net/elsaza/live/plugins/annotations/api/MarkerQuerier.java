/*
 * Builds the query requests for markers from a query string and a MarkersQueryRequest, and names
 * the span type it serves.
 */
package net.elsaza.live.plugins.annotations.api;

import java.util.List;

import net.elsaza.live.QueryRequest;
import net.elsaza.live.plugins.annotations.api.marker.MarkersQueryRequest;

public interface MarkerQuerier {
    List<QueryRequest> buildQueries(String query, MarkersQueryRequest request) throws Exception;
    String spanType();
}

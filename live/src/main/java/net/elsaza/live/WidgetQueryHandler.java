package net.elsaza.live;

/**
 * Makes the queries of a widget type ({@code live.web().addWidgetQueryHandler(type, handler)}).
 */
public interface WidgetQueryHandler {
    WidgetQueryData makeQueries(WidgetQueryRequest request) throws Exception;
}

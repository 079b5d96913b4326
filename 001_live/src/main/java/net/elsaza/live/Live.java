package net.elsaza.live;

import java.net.URL;

import net.elsaza.live.util.SafeCloseable;

/**
 * What the platform gives each plugin in {@code LivePlugin.start(Live)}.
 */
public interface Live {
    /**
     * Something started on the platform; closing it stops it.
     */
    interface Action extends SafeCloseable {
    }

    interface Engine {
        StatementContext newStatementContext();

        Action runQueries(Query... queries) throws Exception;
    }

    interface Queries {
        StatementContext newContext();

        Action run(Query... queries) throws Exception;
    }

    interface Web {
        void addContent(String path, URL content) throws Exception;

        String resolveContent(String path);

        void addTag(HtmlTag.Position position, HtmlTag tag);
    }

    interface System {
        ClassLoader classloader();
    }

    Engine engine();

    Queries queries();

    Web web();

    System system();
}

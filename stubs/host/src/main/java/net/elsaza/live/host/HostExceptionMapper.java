// Stand-in for the absent platform host: what a REST call that failed answers.
package net.elsaza.live.host;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import net.elsaza.live.InvalidEntityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebApplicationException answers its own response; an invalid entity answers 400; anything
 * else is logged and answers 500. The body names the error.
 */
public class HostExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostExceptionMapper.class);

    @Override
    public Response toResponse(Throwable e) {
        if (e instanceof WebApplicationException)
            return ((WebApplicationException) e).getResponse();

        int status = 500;
        if (e instanceof InvalidEntityException)
            status = 400;
        else
            LOGGER.warn("REST call failed", e);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", e.getClass().getSimpleName());
        body.put("message", e.getMessage());
        return Response.status(status).entity(body).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}

// Stand-in for the server's client library: the REST interface of the repository, used as a client proxy.
package com.talbetia.enterprise.server.rest.api.v4.repository;

import com.talbetia.enterprise.utility.PermissionException;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v4/repository")
public interface Repository {

    /**
     * The item at the path (the whole subtree when deep); the last two values are passed on, not used. 401 and 403
     * raise a PermissionException, other failures a WebApplicationException.
     */
    @GET
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    Response getRepositoryItemAsMason(@PathParam("path") String path, @QueryParam("deep") boolean deep,
        @QueryParam("level") int level, @QueryParam("view") String view) throws PermissionException;

    @PUT
    @Path("{path:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    Response createWorkflowGroup(@PathParam("path") String path);

    @DELETE
    @Path("{path:.*}")
    Response deleteItem(@PathParam("path") String path, @QueryParam("force") boolean force);

    @GET
    @Path("{path:.*}:data")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    Response getData(@PathParam("path") String path);
}

package com.talbetia.server.nodes.callworkflow;

import com.talbetia.enterprise.client.rest.RestAuthenticator;
import com.talbetia.enterprise.server.rest.api.v4.repository.Repository;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.utility.PermissionException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.node.workflow.ICredentials;
import org.knime.core.util.auth.CouldNotAuthorizeException;

/**
 * Helper to list all workflows available on a remote KNIME Server or WebPortal.
 */
public final class RemoteWorkflowSupplier {

    /** Default timeout for the REST repository calls. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(120);

    private RemoteWorkflowSupplier() {
        // utility class
    }

    /**
     * Returns all the workflows available on a remote server, identified by the address and accessed with the
     * given credentials.
     *
     * @param serverAddress server address
     * @param creds authentication context
     * @return list of all the workflows available
     * @throws IOException
     * @throws PermissionException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws URISyntaxException
     */
    public static List<String> listWorkflows(final String serverAddress, final ICredentials creds)
            throws IOException, PermissionException, InstantiationException, IllegalAccessException, URISyntaxException {

        // The proxy authenticates with the login and password from the credentials. Both connect
        // and read use the 120 second DEFAULT_TIMEOUT.
        final Repository repository = AbstractClient.createProxy(Repository.class, new URI(serverAddress),
            creds.getLogin(), creds.getPassword(), "Workflow01", DEFAULT_TIMEOUT);
        // The client view of the proxy is closed in finally, so the connection is released even
        // when listing fails.
        final Client client = WebClient.client(repository);
        try {
            return listWorkflows(repository);
        } finally {
            client.close();
        }

    }

    /**
     * @param serverAddress server address
     * @param restAuthenticator authenticator
     * @return list of all the workflows available
     * @throws IOException
     * @throws PermissionException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws URISyntaxException
     * @throws CouldNotAuthorizeException
     */
    public static List<String> listWorkflows(final String serverAddress, final RestAuthenticator restAuthenticator)
            throws IOException, PermissionException, InstantiationException, IllegalAccessException, URISyntaxException, CouldNotAuthorizeException {
        // The proxy is created without credentials. The authenticator is applied to the client
        // afterwards.
        final Repository repository = AbstractClient.createProxyNoAuthentication(Repository.class, new URI(serverAddress), "Workflow01", DEFAULT_TIMEOUT);
        final Client client = WebClient.client(repository);
        try {
            // Authorization must happen before the repository is queried, or the request goes out
            // unauthenticated.
            restAuthenticator.authorizeClient(client);
            return listWorkflows(repository);
        } finally {
            client.close();
        }
    }

    private static List<String> listWorkflows(final Repository repository) throws PermissionException {
        // The response is closed by try-with-resources once the item tree has been read into
        // memory.
        try (final Response response = repository.getRepositoryItemAsMason("/", true, 1, null)) {
            final RepositoryItem repositoryItem = response.readEntity(RepositoryItem.class);

            final ArrayList<String> workflows = new ArrayList<>();
            listWorkflows(repositoryItem, workflows);
            return workflows;
        }
    }

    /**
     * Depth-first walk that adds only Workflow paths. Groups are descended into. Any other item
     * type is skipped silently.
     */
    private static void listWorkflows(final RepositoryItem item, final List<String> list) {
        if (item instanceof Workflow) {
            list.add(((Workflow) item).getPath());
        } else if (item instanceof WorkflowGroup) {
            for (final RepositoryItem c : ((WorkflowGroup) item).getChildren()) {
                listWorkflows(c, list);
            }
        }
    }

}

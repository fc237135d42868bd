// Stand-in for the host's API: authorizes requests to a server on behalf of a workflow.
package org.knime.core.util.auth;

import java.net.URLConnection;

public interface Authenticator {

    void authorizeClient(URLConnection connection) throws CouldNotAuthorizeException;

    String getAuthorization() throws CouldNotAuthorizeException;
}

// Stand-in for the server's client library: authorizes REST requests to a server.
package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;

import java.net.URLConnection;

import org.apache.cxf.jaxrs.client.Client;
import org.knime.core.util.auth.CouldNotAuthorizeException;

public interface RestAuthenticator {

    void authorizeClient(URLConnection connection) throws CouldNotAuthorizeException;

    void authorizeClient(Client client) throws CouldNotAuthorizeException;

    /** @return the value of the Authorization header */
    String getAuthorization() throws CouldNotAuthorizeException;

    ServerInformation getServerInformation();

    String getRestPath();

    String getServerAddress();

    String getRestAddress();

    boolean isAdmin();

    void logout();

    boolean isAuthenticated();

    String getUser();

    void setUser(String user);

    String getClientTypeHeader(String path);
}

// Stand-in for the server's client library: a RestAuthenticator sending HTTP Basic credentials.
package com.talbetia.enterprise.client.rest;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.client.AbstractClient;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;

import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.jaxrs.client.Client;
import org.apache.cxf.jaxrs.client.WebClient;
import org.knime.core.util.auth.CouldNotAuthorizeException;

public class BasicRestAuthenticator implements RestAuthenticator {

    private final String m_serverAddress;

    private final String m_restAddress;

    private final String m_password;

    private String m_user;

    /** @param restAddress the address of the REST interface, e.g. the server address + "/rest" */
    public BasicRestAuthenticator(final String serverAddress, final String restAddress, final String user,
        final String password) {
        m_serverAddress = serverAddress;
        m_restAddress = restAddress;
        m_user = user;
        m_password = password;
    }

    @Override
    public void authorizeClient(final URLConnection connection) throws CouldNotAuthorizeException {
        connection.setRequestProperty(HttpHeaders.AUTHORIZATION, getAuthorization());
    }

    @Override
    public void authorizeClient(final Client client) throws CouldNotAuthorizeException {
        // replaces an earlier value: clients are authorized again before each request
        final MultivaluedMap<String, String> header = new MultivaluedHashMap<>();
        header.putSingle(HttpHeaders.AUTHORIZATION, getAuthorization());
        client.headers(header);
    }

    @Override
    public String getAuthorization() throws CouldNotAuthorizeException {
        if (!isAuthenticated()) {
            throw new CouldNotAuthorizeException("No user name given for " + m_serverAddress);
        }
        return "Basic "
            + Base64.getEncoder().encodeToString((m_user + ":" + (m_password == null ? "" : m_password)).getBytes(StandardCharsets.UTF_8));
    }

    /** Asks the server; no credentials are needed for this. */
    @Override
    public ServerInformation getServerInformation() {
        final WebClient client = WebClient.create(m_restAddress, List.of(new MasonDeserializer()));
        try {
            Util.setConnectionTimeoutOnClient(client, AbstractClient.DEFAULT_TIMEOUT);
            Util.setReadTimeoutOnClient(client, AbstractClient.DEFAULT_TIMEOUT);
            Util.configureSSLOnClient(client);
            return client.accept(MediaType.APPLICATION_JSON_TYPE).get(ServerInformation.class);
        } finally {
            client.close();
        }
    }

    @Override
    public String getRestPath() {
        return URI.create(m_restAddress).getPath();
    }

    @Override
    public String getServerAddress() {
        return m_serverAddress;
    }

    @Override
    public String getRestAddress() {
        return m_restAddress;
    }

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public void logout() {
        // Basic credentials open no session on the server: forgetting the user ends the connection
        m_user = null;
    }

    @Override
    public boolean isAuthenticated() {
        return m_user != null;
    }

    @Override
    public String getUser() {
        return m_user;
    }

    @Override
    public void setUser(final String user) {
        m_user = user;
    }

    @Override
    public String getClientTypeHeader(final String path) {
        // this authenticator adds no client type header of its own
        return null;
    }
}

// Stand-in for the server's client library: the server a REST connection talks to, with its authenticator.
package com.talbetia.enterprise.client.rest;

import java.time.Duration;
import java.util.Optional;

public class RestServerContent {

    private final RestAuthenticator m_authenticator;

    private final String m_serverAddress;

    private final Duration m_connectionTimeout;

    private final Duration m_readTimeout;

    public RestServerContent(final RestAuthenticator authenticator, final String serverAddress,
        final Duration connectionTimeout, final Duration readTimeout) {
        m_authenticator = authenticator;
        m_serverAddress = serverAddress;
        m_connectionTimeout = connectionTimeout;
        m_readTimeout = readTimeout;
    }

    public RestAuthenticator getAuthenticator() {
        return m_authenticator;
    }

    public String getServerAddress() {
        return m_serverAddress;
    }

    public Optional<Duration> getConnectionTimeout() {
        return Optional.ofNullable(m_connectionTimeout);
    }

    public Optional<Duration> getReadTimeout() {
        return Optional.ofNullable(m_readTimeout);
    }
}

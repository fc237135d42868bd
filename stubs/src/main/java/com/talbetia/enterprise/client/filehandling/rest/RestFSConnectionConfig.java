// Stand-in for the server's client library: the settings of a connection to a server's repository.
package com.talbetia.enterprise.client.filehandling.rest;

import java.net.URI;
import java.time.Duration;

import org.knime.filehandling.core.connections.FSLocationSpec;

public class RestFSConnectionConfig {

    private final String m_workingDirectory;

    private URI m_repositoryUrl;

    private boolean m_isHubRepository;

    private String m_username;

    private String m_password;

    private Duration m_connectionTimeout;

    private Duration m_readTimeout;

    private FSLocationSpec m_fsLocationSpec;

    public RestFSConnectionConfig(final String workingDirectory) {
        m_workingDirectory = workingDirectory;
    }

    /** @param repositoryUrl the server's address, e.g. http://host:8080/context */
    public void setRepositoryUrl(final URI repositoryUrl) {
        m_repositoryUrl = repositoryUrl;
    }

    public URI getRepositoryUrl() {
        return m_repositoryUrl;
    }

    public void setIsHubRepository(final boolean isHubRepository) {
        m_isHubRepository = isHubRepository;
    }

    public void setUsername(final String username) {
        m_username = username;
    }

    public String getUsername() {
        return m_username;
    }

    public void setPassword(final String password) {
        m_password = password;
    }

    public String getPassword() {
        return m_password;
    }

    public void setConnectionTimeout(final Duration connectionTimeout) {
        m_connectionTimeout = connectionTimeout;
    }

    public Duration getConnectionTimeout() {
        return m_connectionTimeout;
    }

    public void setReadTimeout(final Duration readTimeout) {
        m_readTimeout = readTimeout;
    }

    public Duration getReadTimeout() {
        return m_readTimeout;
    }

    public void setFsLocationSpec(final FSLocationSpec fsLocationSpec) {
        m_fsLocationSpec = fsLocationSpec;
    }

    public FSLocationSpec getFsLocationSpec() {
        return m_fsLocationSpec;
    }
}

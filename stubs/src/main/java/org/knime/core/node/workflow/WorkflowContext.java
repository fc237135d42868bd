// Stand-in for the host's API: where and how a workflow runs.
package org.knime.core.node.workflow;

import java.net.URI;
import java.util.Optional;

import org.knime.core.util.auth.Authenticator;

/**
 * This stub takes every field in one public constructor, where the host's WorkflowContext is built
 * through its nested Factory.
 */
public final class WorkflowContext {

    private final String m_userid;

    private final Authenticator m_serverAuthenticator;

    private final URI m_remoteRepositoryAddress;

    private final String m_relativeRemotePath;

    private final boolean m_temporaryCopy;

    /** Null for an absent value. */
    public WorkflowContext(final String userid, final Authenticator serverAuthenticator,
        final URI remoteRepositoryAddress, final String relativeRemotePath, final boolean temporaryCopy) {
        m_userid = userid;
        m_serverAuthenticator = serverAuthenticator;
        m_remoteRepositoryAddress = remoteRepositoryAddress;
        m_relativeRemotePath = relativeRemotePath;
        m_temporaryCopy = temporaryCopy;
    }

    public String getUserid() {
        return m_userid;
    }

    public Optional<Authenticator> getServerAuthenticator() {
        return Optional.ofNullable(m_serverAuthenticator);
    }

    public Optional<URI> getRemoteRepositoryAddress() {
        return Optional.ofNullable(m_remoteRepositoryAddress);
    }

    public Optional<String> getRelativeRemotePath() {
        return Optional.ofNullable(m_relativeRemotePath);
    }

    public boolean isTemporaryCopy() {
        return m_temporaryCopy;
    }
}

// Stand-in for the host's API: how a workflow is to be called.
package org.knime.workflowservices.connection;

import java.time.Duration;
import java.util.Optional;

import org.knime.workflowservices.connection.IServerConnection.FailingJobRetentionPolicy;
import org.knime.workflowservices.connection.IServerConnection.SuccessfulJobRetentionPolicy;
import org.knime.workflowservices.connection.util.BackoffPolicy;

public class CallWorkflowConnectionConfiguration {

    private String m_workflowPath;

    private boolean m_synchronousInvocation = true;

    private FailingJobRetentionPolicy m_failingJobPolicy = FailingJobRetentionPolicy.DELETE_FAILING_JOBS;

    private SuccessfulJobRetentionPolicy m_successfulJobPolicy = SuccessfulJobRetentionPolicy.DELETE_SUCCESSFUL_JOBS;

    private Duration m_loadTimeout;

    private BackoffPolicy m_backoffPolicy;

    public String getWorkflowPath() {
        return m_workflowPath;
    }

    public CallWorkflowConnectionConfiguration setWorkflowPath(final String workflowPath) {
        m_workflowPath = workflowPath;
        return this;
    }

    public boolean isSynchronousInvocation() {
        return m_synchronousInvocation;
    }

    public CallWorkflowConnectionConfiguration setSynchronousInvocation(final boolean synchronous) {
        m_synchronousInvocation = synchronous;
        return this;
    }

    public FailingJobRetentionPolicy getFailingJobPolicy() {
        return m_failingJobPolicy;
    }

    public CallWorkflowConnectionConfiguration setFailingJobPolicy(final FailingJobRetentionPolicy policy) {
        m_failingJobPolicy = policy;
        return this;
    }

    public SuccessfulJobRetentionPolicy getSuccessfulJobPolicy() {
        return m_successfulJobPolicy;
    }

    public CallWorkflowConnectionConfiguration setSuccessfulJobPolicy(final SuccessfulJobRetentionPolicy policy) {
        m_successfulJobPolicy = policy;
        return this;
    }

    public Optional<Duration> getLoadTimeout() {
        return Optional.ofNullable(m_loadTimeout);
    }

    public CallWorkflowConnectionConfiguration setLoadTimeout(final Duration loadTimeout) {
        m_loadTimeout = loadTimeout;
        return this;
    }

    public Optional<BackoffPolicy> getBackoffPolicy() {
        return Optional.ofNullable(m_backoffPolicy);
    }

    public CallWorkflowConnectionConfiguration setBackoffPolicy(final BackoffPolicy backoffPolicy) {
        m_backoffPolicy = backoffPolicy;
        return this;
    }
}

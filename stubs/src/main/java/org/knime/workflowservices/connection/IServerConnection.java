// Stand-in for the host's API: a connection to a server that runs called workflows.
package org.knime.workflowservices.connection;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.knime.workflowservices.IWorkflowBackend;

public interface IServerConnection extends AutoCloseable {

    Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

    Duration DEFAULT_LOAD_TIMEOUT = Duration.ofSeconds(60);

    enum FailingJobRetentionPolicy {
        KEEP_FAILING_JOBS, DELETE_FAILING_JOBS
    }

    enum SuccessfulJobRetentionPolicy {
        KEEP_SUCCESSFUL_JOBS, DELETE_SUCCESSFUL_JOBS
    }

    IWorkflowBackend createWorkflowBackend(CallWorkflowConnectionConfiguration configuration) throws Exception;

    default String getHost() {
        return "<unknown host>";
    }

    default List<String> listWorkflows() throws ListWorkflowFailedException {
        return List.of();
    }

    @Override
    default void close() throws IOException {
    }

    class ListWorkflowFailedException extends Exception {

        private static final long serialVersionUID = 1L;

        public ListWorkflowFailedException(final Throwable cause) {
            super(cause);
        }
    }
}

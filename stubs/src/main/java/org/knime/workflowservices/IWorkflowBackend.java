// Stand-in for the host's API: a workflow called by a node.
package org.knime.workflowservices;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;

import javax.json.JsonValue;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;

public interface IWorkflowBackend extends AutoCloseable {

    enum WorkflowState {
        IDLE, CONFIGURED, EXECUTING, EXECUTED
    }

    Map<String, ExternalNodeData> getInputNodes();

    void loadWorkflow() throws Exception;

    void updateWorkflow(Map<String, ExternalNodeData> input) throws Exception;

    WorkflowState execute(Map<String, ExternalNodeData> input) throws Exception;

    WorkflowState executeAsWorkflowService(Map<String, ExternalNodeData> input) throws Exception;

    Map<String, JsonValue> getOutputValues();

    Map<String, ResourceContentType> getInputResourceDescription() throws InvalidSettingsException;

    Map<String, ResourceContentType> getOutputResourceDescription() throws InvalidSettingsException;

    InputStream openOutputResource(String name) throws IOException;

    String getWorkflowMessage();

    byte[] generateReport(RptOutputFormat format) throws ReportGenerationException;

    final class ResourceContentType {

        private final String m_contentType;

        private ResourceContentType(final String contentType) {
            m_contentType = contentType;
        }

        public static ResourceContentType of(final String contentType) {
            return new ResourceContentType(contentType);
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof ResourceContentType
                && Objects.equals(m_contentType, ((ResourceContentType)o).m_contentType);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(m_contentType);
        }

    }

    class ReportGenerationException extends Exception {

        private static final long serialVersionUID = 1L;

        public ReportGenerationException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}

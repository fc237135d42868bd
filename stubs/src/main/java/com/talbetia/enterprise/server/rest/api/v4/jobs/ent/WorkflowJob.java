// Stand-in for the server's client library: a job of a workflow on the server.
package com.talbetia.enterprise.server.rest.api.v4.jobs.ent;

import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonValue;

public class WorkflowJob {

    private final String m_id;

    private final String m_workflow;

    private final WorkflowState m_state;

    private final Map<String, JsonValue> m_inputParameters;

    private final Map<String, JsonValue> m_outputValues;

    private final Map<String, String> m_outputResources;

    private final List<NodeMsg> m_nodeMessages;

    public WorkflowJob(final String id, final String workflow, final WorkflowState state,
        final Map<String, JsonValue> inputParameters, final Map<String, JsonValue> outputValues,
        final Map<String, String> outputResources, final List<NodeMsg> nodeMessages) {
        m_id = id;
        m_workflow = workflow;
        m_state = state;
        m_inputParameters = copy(inputParameters);
        m_outputValues = copy(outputValues);
        m_outputResources = copy(outputResources);
        m_nodeMessages = nodeMessages == null ? List.of() : List.copyOf(nodeMessages);
    }

    private static <V> Map<String, V> copy(final Map<String, V> map) {
        return map == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public String getId() {
        return m_id;
    }

    public String getWorkflow() {
        return m_workflow;
    }

    public WorkflowState getState() {
        return m_state;
    }

    public Map<String, JsonValue> getInputParameters() {
        return m_inputParameters;
    }

    public Map<String, JsonValue> getOutputValues() {
        return m_outputValues;
    }

    public Map<String, String> getOutputResources() {
        return m_outputResources;
    }

    public List<NodeMsg> getNodeMessages() {
        return m_nodeMessages;
    }

    /** @return a builder of a copy of the job */
    public static Builder builder(final WorkflowJob job) {
        return new Builder(job);
    }

    public static final class Builder {

        private final WorkflowJob m_job;

        private Map<String, JsonValue> m_inputs;

        private Builder(final WorkflowJob job) {
            m_job = job;
            m_inputs = job.m_inputParameters;
        }

        public Builder setInputParameters(final Map<String, JsonValue> inputParameters) {
            m_inputs = inputParameters;
            return this;
        }

        public WorkflowJob build() {
            return new WorkflowJob(m_job.m_id, m_job.m_workflow, m_job.m_state, m_inputs, m_job.m_outputValues,
                m_job.m_outputResources, m_job.m_nodeMessages);
        }
    }
}

// Stand-in for the host's API: a value or resource passed into or out of a workflow.
package org.knime.core.node.dialog;

import java.net.URI;

import javax.json.JsonValue;

public final class ExternalNodeData {

    private final String m_id;

    private final JsonValue m_jsonValue;

    private final URI m_resource;

    private ExternalNodeData(final Builder b) {
        m_id = b.m_id;
        m_jsonValue = b.m_jsonValue;
        m_resource = b.m_resource;
    }

    public static Builder builder(final String id) {
        return new Builder(id);
    }

    public String getID() {
        return m_id;
    }

    public JsonValue getJSONValue() {
        return m_jsonValue;
    }

    public URI getResource() {
        return m_resource;
    }

    public static final class Builder {

        private final String m_id;

        private JsonValue m_jsonValue;

        private URI m_resource;

        private Builder(final String id) {
            m_id = id;
        }

        public Builder jsonValue(final JsonValue value) {
            m_jsonValue = value;
            return this;
        }

        public Builder resource(final URI resource) {
            m_resource = resource;
            return this;
        }

        public ExternalNodeData build() {
            return new ExternalNodeData(this);
        }
    }
}

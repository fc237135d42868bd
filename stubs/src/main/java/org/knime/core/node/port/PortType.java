// Stand-in for the host's API: the type of a port.
package org.knime.core.node.port;

public final class PortType {

    private final Class<? extends PortObject> m_objectClass;

    private final boolean m_optional;

    public PortType(final Class<? extends PortObject> objectClass) {
        this(objectClass, false);
    }

    public PortType(final Class<? extends PortObject> objectClass, final boolean optional) {
        m_objectClass = objectClass;
        m_optional = optional;
    }

    public Class<? extends PortObject> getPortObjectClass() {
        return m_objectClass;
    }

    public boolean isOptional() {
        return m_optional;
    }
}

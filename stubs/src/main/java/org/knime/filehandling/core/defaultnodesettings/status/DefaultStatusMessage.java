// Stand-in for the host's API: a plain StatusMessage.
package org.knime.filehandling.core.defaultnodesettings.status;

public final class DefaultStatusMessage implements StatusMessage {

    private final MessageType m_type;

    private final String m_message;

    public DefaultStatusMessage(final MessageType type, final String message) {
        m_type = type;
        m_message = message;
    }

    @Override
    public MessageType getType() {
        return m_type;
    }

    @Override
    public String getMessage() {
        return m_message;
    }
}

// Stand-in for the server's client library: a message a node of a job left.
package com.talbetia.enterprise.utility;

public class NodeMsg {

    public enum MsgType {
        ERROR, WARNING, INFO
    }

    private final String m_node;

    private final MsgType m_type;

    private final String m_message;

    public NodeMsg(final String node, final MsgType type, final String message) {
        m_node = node;
        m_type = type;
        m_message = message;
    }

    public String getNode() {
        return m_node;
    }

    public MsgType getMessageType() {
        return m_type;
    }

    public String getMessage() {
        return m_message;
    }
}

// Stand-in for the server's client library: adds the client type header to every request.
package com.talbetia.enterprise.server.rest.client;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

public class ClientTypeHeaderInterceptor extends AbstractPhaseInterceptor<Message> {

    public static final String HEADER = "X-Client-Type";

    private final String m_clientType;

    /** The host and the key are accepted but not used. */
    public ClientTypeHeaderInterceptor(final URI host, final String clientType, final byte[] key) {
        super(Phase.PRE_PROTOCOL);
        m_clientType = clientType;
    }

    @Override
    public void handleMessage(final Message message) {
        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>)message.get(Message.PROTOCOL_HEADERS);
        if (headers == null) {
            headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            message.put(Message.PROTOCOL_HEADERS, headers);
        }
        if (m_clientType != null) {
            headers.put(HEADER, List.of(m_clientType));
        }
    }
}

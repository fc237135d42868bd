// Stand-in for the server's client library: timeouts and TLS set-up of REST clients.
package com.talbetia.enterprise.server.rest.api;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public final class Util {

    private Util() {
    }

    /** @param client a CXF client or proxy; a zero timeout means none */
    public static void setReadTimeoutOnClient(final Object client, final Duration timeout) {
        policy(client).setReceiveTimeout(millis(timeout));
    }

    public static void setConnectionTimeoutOnClient(final Object client, final Duration timeout) {
        policy(client).setConnectionTimeout(millis(timeout));
    }

    /** Uses the JVM's default trust store and host name check. */
    public static void configureSSLOnClient(final Object client) {
        final HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        if (conduit.getTlsClientParameters() == null) {
            conduit.setTlsClientParameters(new TLSClientParameters());
        }
    }

    public static void configureSSLOnConnection(final HttpsURLConnection connection) {
        connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }

    private static HTTPClientPolicy policy(final Object client) {
        // the URL connection, whose timeouts show as java.net.SocketTimeoutException
        WebClient.getConfig(client).getEndpoint().put("force.urlconnection.http.conduit", Boolean.TRUE);
        final HTTPConduit conduit = WebClient.getConfig(client).getHttpConduit();
        if (conduit.getClient() == null) {
            conduit.setClient(new HTTPClientPolicy());
        }
        return conduit.getClient();
    }

    private static long millis(final Duration timeout) {
        // the connection takes an int number of milliseconds
        return Math.min(timeout.toMillis(), Integer.MAX_VALUE);
    }
}

// Stand-in for the server's client library: creates configured REST client proxies.
package com.talbetia.enterprise.server.rest.client;

import com.talbetia.enterprise.server.rest.api.Util;
import com.talbetia.enterprise.server.rest.providers.json.GenericJSONSerializer;
import com.talbetia.enterprise.server.rest.providers.json.MasonDeserializer;
import com.talbetia.enterprise.utility.PermissionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;

import org.apache.cxf.jaxrs.client.JAXRSClientFactory;
import org.apache.cxf.jaxrs.client.ResponseExceptionMapper;
import org.apache.cxf.jaxrs.client.WebClient;

public abstract class AbstractClient {

    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

    public static final String CLIENT_VERSION = "4.0";

    /** A proxy sending Basic credentials. */
    public static <T> T createProxy(final Class<T> cls, final URI address, final String user, final String password,
        final String clientType, final Duration timeout) {
        return configure(JAXRSClientFactory.create(address.toString(), cls, providers(), user, password, null),
            address, clientType, timeout);
    }

    /** A proxy without credentials; the caller authorizes it. */
    public static <T> T createProxyNoAuthentication(final Class<T> cls, final URI address, final String clientType,
        final Duration timeout) {
        return configure(JAXRSClientFactory.create(address.toString(), cls, providers()), address, clientType,
            timeout);
    }

    public static void setReceiveTimeout(final Object client, final Duration timeout) {
        Util.setReadTimeoutOnClient(client, timeout);
    }

    private static List<Object> providers() {
        return List.of(new MasonDeserializer(), new GenericJSONSerializer(false), new PathValues(),
            new PermissionMapper());
    }

    /** Turns 401 and 403 into the PermissionException that the proxy methods declare. */
    private static final class PermissionMapper implements ResponseExceptionMapper<PermissionException> {

        @Override
        public PermissionException fromResponse(final Response response) {
            final int status = response.getStatus();
            return status == 401 ? new PermissionException("Authentication failed: wrong user name or password")
                : status == 403 ? new PermissionException("Access denied (HTTP 403)") : null;
        }
    }

    /** Passes path values on as they are, so that an empty one (the repository's root) is allowed. */
    private static final class PathValues implements ParamConverterProvider, ParamConverter<String> {

        @Override
        @SuppressWarnings("unchecked")
        public <T> ParamConverter<T> getConverter(final Class<T> rawType, final Type genericType,
            final Annotation[] annotations) {
            return rawType == String.class && Arrays.stream(annotations).anyMatch(PathParam.class::isInstance)
                ? (ParamConverter<T>)this : null;
        }

        @Override
        public String fromString(final String value) {
            return value;
        }

        @Override
        public String toString(final String value) {
            return value;
        }
    }

    private static <T> T configure(final T proxy, final URI address, final String clientType,
        final Duration timeout) {
        WebClient.getConfig(proxy).getOutInterceptors().add(new ClientTypeHeaderInterceptor(address, clientType, null));
        Util.setReadTimeoutOnClient(proxy, timeout);
        Util.setConnectionTimeoutOnClient(proxy, timeout);
        Util.configureSSLOnClient(proxy);
        return proxy;
    }
}

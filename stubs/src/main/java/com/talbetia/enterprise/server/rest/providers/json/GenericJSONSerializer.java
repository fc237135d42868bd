// Stand-in for the server's client library: writes jobs and maps of JSON values as JSON.
package com.talbetia.enterprise.server.rest.providers.json;

import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.utility.NodeMsg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

public class GenericJSONSerializer implements MessageBodyWriter<Object> {

    private final JsonWriterFactory m_writers;

    /** @param prettyPrint whether to indent the JSON written */
    public GenericJSONSerializer(final boolean prettyPrint) {
        m_writers = Json.createWriterFactory(prettyPrint ? Map.of(JsonGenerator.PRETTY_PRINTING, true) : Map.of());
    }

    static boolean isJson(final MediaType t) {
        return t == null || t.isWildcardType() || t.getSubtype().equals("json") || t.getSubtype().endsWith("+json");
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        return (WorkflowJob.class.isAssignableFrom(type) || JsonValue.class.isAssignableFrom(type)
            || Map.class.isAssignableFrom(type)) && isJson(mediaType);
    }

    @Override
    public void writeTo(final Object o, final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream out)
        throws IOException {
        if (mediaType == null || mediaType.isWildcardType()) {
            httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
        }
        final StringWriter text = new StringWriter();
        m_writers.createWriter(text).write(toJson(o));
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonValue toJson(final Object o) {
        if (o == null || o instanceof JsonValue) {
            return o == null ? JsonValue.NULL : (JsonValue)o;
        } else if (o instanceof Map) {
            final JsonObjectBuilder b = Json.createObjectBuilder();
            ((Map<?, ?>)o).forEach((k, v) -> b.add(String.valueOf(k), toJson(v)));
            return b.build();
        } else if (o instanceof Collection) {
            final JsonArrayBuilder b = Json.createArrayBuilder();
            ((Collection<?>)o).forEach(v -> b.add(toJson(v)));
            return b.build();
        } else if (o instanceof WorkflowJob) {
            final WorkflowJob j = (WorkflowJob)o;
            return obj("id", j.getId(), "workflow", j.getWorkflow(), "state", j.getState(), "inputParameters",
                j.getInputParameters(), "outputValues", j.getOutputValues(), "outputResources",
                j.getOutputResources(), "nodeMessages", j.getNodeMessages());
        } else if (o instanceof NodeMsg) {
            final NodeMsg m = (NodeMsg)o;
            return obj("node", m.getNode(), "messageType", m.getMessageType(), "message", m.getMessage());
        }
        return Json.createValue(o.toString());
    }

    /** @return an object of the key-value pairs, leaving out null values */
    private static JsonValue obj(final Object... keysAndValues) {
        final JsonObjectBuilder b = Json.createObjectBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                b.add((String)keysAndValues[i], toJson(keysAndValues[i + 1]));
            }
        }
        return b.build();
    }
}

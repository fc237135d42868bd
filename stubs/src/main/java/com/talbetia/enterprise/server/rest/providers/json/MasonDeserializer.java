// Stand-in for the server's client library: reads repository items, jobs and server information from JSON.
package com.talbetia.enterprise.server.rest.providers.json;

import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.server.rest.api.v4.jobs.ent.WorkflowJob;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Data;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.RepositoryItem;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.Workflow;
import com.talbetia.enterprise.server.rest.api.v4.repository.ent.WorkflowGroup;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;
import com.talbetia.enterprise.utility.NodeMsg;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;

public class MasonDeserializer implements MessageBodyReader<Object> {

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType) {
        return (RepositoryItem.class.isAssignableFrom(type) || type == WorkflowJob.class
            || type == ServerInformation.class) && GenericJSONSerializer.isJson(mediaType);
    }

    @Override
    public Object readFrom(final Class<Object> type, final Type genericType, final Annotation[] annotations,
        final MediaType mediaType, final MultivaluedMap<String, String> httpHeaders, final InputStream in) {
        final JsonObject o = Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readObject();
        if (WorkflowJob.class.equals(type)) {
            return job(o);
        } else if (ServerInformation.class.equals(type)) {
            final EnumSet<AuthenticationType> types = EnumSet.noneOf(AuthenticationType.class);
            for (final String name : strings(o.getJsonArray("allowedAuthenticationTypes"))) {
                for (final AuthenticationType t : AuthenticationType.values()) {
                    if (t.name().equals(name)) {
                        types.add(t);
                    }
                }
            }
            return new ServerInformation(types);
        }
        return item(o);
    }

    private static RepositoryItem item(final JsonObject o) {
        final String path = o.getString("path", null);
        switch (RepositoryItem.Type.valueOf(o.getString("type"))) {
            case Workflow:
                return new Workflow(path);
            case Data:
                return new Data(path, o.getJsonNumber("size") == null ? 0 : o.getJsonNumber("size").longValue());
            default:
                final List<RepositoryItem> children = new ArrayList<>();
                for (final JsonValue c : list(o.getJsonArray("children"))) {
                    children.add(item(c.asJsonObject()));
                }
                return new WorkflowGroup(path, children);
        }
    }

    private static WorkflowJob job(final JsonObject o) {
        final Map<String, String> resources = new LinkedHashMap<>();
        map(o, "outputResources").forEach((k, v) -> resources.put(k, text(v)));
        final List<NodeMsg> messages = new ArrayList<>();
        for (final JsonValue v : list(o.getJsonArray("nodeMessages"))) {
            final JsonObject m = v.asJsonObject();
            messages.add(new NodeMsg(m.getString("node", null),
                NodeMsg.MsgType.valueOf(m.getString("messageType", "INFO")), m.getString("message", null)));
        }
        final String state = o.getString("state", null);
        return new WorkflowJob(o.getString("id", null), o.getString("workflow", null),
            state == null ? null : WorkflowState.valueOf(state), map(o, "inputParameters"), map(o, "outputValues"),
            resources, messages);
    }

    private static Map<String, JsonValue> map(final JsonObject o, final String key) {
        return o.get(key) instanceof JsonObject ? o.getJsonObject(key) : Map.of();
    }

    private static List<JsonValue> list(final List<JsonValue> array) {
        return array == null ? List.of() : array;
    }

    private static List<String> strings(final List<JsonValue> array) {
        final List<String> result = new ArrayList<>();
        list(array).forEach(v -> result.add(text(v)));
        return result;
    }

    private static String text(final JsonValue v) {
        return v instanceof JsonString ? ((JsonString)v).getString() : v.toString();
    }
}

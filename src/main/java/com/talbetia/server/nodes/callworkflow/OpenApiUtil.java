package com.talbetia.server.nodes.callworkflow;

import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.ws.rs.core.Response;

import org.knime.workflowservices.IWorkflowBackend.ResourceContentType;

final class OpenApiUtil {

    private OpenApiUtil() {
        // utility class
    }

    /**
     * Extract input tag names and their respective content type from an Open API workflow service definition.
     * <p>
     * {@code $.paths.*:execution.post.requestBody.content.multipart/form-data.encoding}
     *
     * @param json the Open API definition of a workflow
     * @return map of input tag names and their content type
     * @throws IllegalArgumentException
     * @throws JsonException
     */
    public static Map<String, ResourceContentType> extractInputsContentType(final JsonObject json)
        throws IllegalArgumentException, JsonException {
        // Only 'paths' is checked here. The chain down to 'post' is navigated without checks; a
        // missing 'requestBody', 'content' or 'multipart/form-data' means no inputs.
        final JsonObject paths = json.getJsonObject("paths");
        if (paths == null) {
            throw new JsonException(
                "Malformed Open API definition of a workflow: expecting 'paths' identifier in the root\n" + json);
        }
        // The first key ending in ':execution' is used. If several match, the map's iteration
        // order decides.
        final Optional<String> identifier = paths.keySet().stream() //
            .filter(k -> k.endsWith(":execution")) //
            .findFirst();
        if(identifier.isEmpty()) {
            throw new JsonException(
                "Malformed Open API definition of a workflow: no ':execution' endpoint found\n" + json);
        }
        final JsonObject formData = Optional.ofNullable(paths.getJsonObject(identifier.get()) //
            .getJsonObject("post") //
            .getJsonObject("requestBody")) //
            .map(body -> body.getJsonObject("content")) //
            .map(content -> content.getJsonObject("multipart/form-data")) //
            .orElse(null);
        // A missing section is not an error. The workflow then simply takes no inputs.
        if (formData == null) {
            return Collections.emptyMap(); // no input, not even internal table
        }
        // Keys come from one JSON object, so toMap sees no duplicate keys. Each encoding value
        // must be an object that holds a 'contentType' string.
        return formData.getJsonObject("encoding").entrySet() //
            .stream() //
            .map(e -> Map.entry(e.getKey(), e.getValue().asJsonObject().getString("contentType"))) //
            .collect(Collectors.toMap(Map.Entry::getKey, m -> ResourceContentType.of(m.getValue())));
    }

    /**
     * Extract output tag names and there respective content type from an Open API workflow service definition.
     * <p>
     * {@code $.paths.*:execution.post.x-knime-output-resources.encoding}
     *
     * @param json the Open API definition of a workflow's service
     * @return map of output tag names and their content type
     * @throws IllegalArgumentException
     * @throws JsonException
     */
    public static Map<String, ResourceContentType> extractOutputsContentType(final JsonObject json)
        throws IllegalArgumentException, JsonException {
        // Unlike the input variant, every step down the path goes through readChild. A missing
        // element raises a JsonException that shows the parent element.
        final JsonObject paths = readChild(json, "paths");

        final Optional<String> identifier = paths.keySet().stream() //
            .filter(k -> k.endsWith(":execution")) //
            .findFirst();
        if (identifier.isEmpty()) {
            throw new JsonException(
                "Malformed Open API definition of a workflow: no ':execution' endpoint found\n" + json);
        }

        final JsonObject executionJsonObject = readChild(paths, identifier.get());
        final JsonObject postJsonObject = readChild(executionJsonObject, "post");

        // A service without output resources is treated as having an empty 'encoding'. It yields
        // an empty map instead of an exception.
        JsonObject xOutputResourcesJsonObject = postJsonObject.getJsonObject("x-knime-output-resources");
        if (xOutputResourcesJsonObject == null) {
            xOutputResourcesJsonObject = Json.createObjectBuilder()
                    // no output resources defined
                    .add("encoding", Json.createObjectBuilder()).build();
        }

        final JsonObject encodingJsonObject = readChild(xOutputResourcesJsonObject, "encoding");
        return encodingJsonObject.entrySet() //
            .stream() //
            .map(e -> Map.entry(e.getKey(), e.getValue().asJsonObject().getString("contentType"))) //
            .collect(Collectors.toMap(Map.Entry::getKey, m -> ResourceContentType.of(m.getValue())));
    }

    /**
     * Extract content from the response and transform to a Json Object.
     *
     * @param response response from workflow Open Api endpoint
     * @return Json representation of the input response
     * @throws JsonException
     */
    public static JsonObject asJsonObject(final Response response) throws JsonException {
        // Both a non-2xx status and a missing body are rejected. The body, if any, is put into the
        // message.
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL || !response.hasEntity()) {
            throw new JsonException("Could not retrieve Open API definition: " + response.readEntity(String.class));
        }
        // The reader is closed by try-with-resources. Malformed JSON, or a top-level value that is
        // not an object, surfaces as a JsonException.
        try (final JsonReader definitionReader = Json.createReader(new StringReader(response.readEntity(String.class)))) {
            return definitionReader.readObject();
        }
    }

    /**
     * Returns the child object under the key, never null.
     */
    private static JsonObject readChild(JsonObject object, String path) throws JsonException {
        JsonObject result = object.getJsonObject(path);
        if (result == null) {
            throw new JsonException(String.format(
                "Malformed Open API definition of a workflow: expecting '%s' identifier in element%n%s",
                path, object));
        }
        return result;
    }
}

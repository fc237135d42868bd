// Stand-in for the workflow server's REST API: repository, jobs, OpenAPI documents and reports under /knime/rest.
package standin.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on 127.0.0.1 that answers the REST requests of the plug-in. The repository is a real folder:
 * a folder holding a file {@code workflow.knime} is a Workflow, any other folder a WorkflowGroup, any other file
 * Data. Running a workflow is not rebuilt: a job echoes its input values and uploaded resources; an input value that
 * is an object with key {@code fail} or {@code warn} makes the job fail or warn.
 */
public final class ServerStandIn {

    private static final String BASE = "/knime/rest";

    private static final String WORKFLOW_FILE = "workflow.knime";

    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final byte[] NONE = new byte[0];

    private static final Runnable NOTHING = () -> { };

    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");

    private static final Pattern PART_NAME =
        Pattern.compile("(?im)^content-disposition:[^\\r\\n]*?;\\s*name\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");

    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:([^\\r\\n]*)");

    private final HttpServer m_server;

    private final ExecutorService m_executor;

    private final Path m_root;

    private final byte[] m_credentials;

    private final Map<String, Job> m_jobs = new ConcurrentHashMap<>();

    /** An answer other than the normal one: status code and a plain-text message. */
    @SuppressWarnings("serial")
    private static final class Answer extends RuntimeException {
        private final int m_code;

        Answer(final int code, final String message) {
            super(message);
            m_code = code;
        }
    }

    /** An uploaded part or an output resource. */
    private record Part(String name, String type, byte[] bytes) {
    }

    /** A job in memory. */
    private static final class Job {
        private final String m_id = UUID.randomUUID().toString();
        private final String m_workflow;
        private final JsonObject m_inputs;
        private final JsonObject m_inputResources;
        private String m_state = "IDLE";
        private JsonObject m_inputParameters;
        private JsonObject m_outputValues = JsonValue.EMPTY_JSON_OBJECT;
        private Map<String, Part> m_outputResources = new LinkedHashMap<>();
        private JsonArray m_messages = JsonValue.EMPTY_JSON_ARRAY;
        private Runnable m_pending = NOTHING; // the end of an asynchronous execution, run at the next GET

        Job(final String workflow, final JsonObject definition) {
            m_workflow = workflow;
            m_inputs = object(definition, "inputs");
            m_inputResources = object(definition, "inputResources");
            m_inputParameters = m_inputs;
        }

        synchronized JsonObject toJson() {
            final JsonObjectBuilder resources = obj();
            m_outputResources.values().forEach(p -> resources.add(p.name(), p.type()));
            return obj().add("id", m_id).add("workflow", m_workflow).add("state", m_state)
                .add("inputParameters", m_inputParameters).add("outputValues", m_outputValues)
                .add("outputResources", resources).add("nodeMessages", m_messages).build();
        }

        void checkParameter(final String name) {
            if (!m_inputs.containsKey(name)) {
                throw new Answer(500, "Workflow " + m_workflow + " has no input " + name
                    + ", valid parameter names are " + new ArrayList<>(m_inputs.keySet()));
            }
        }
    }

    private ServerStandIn(final int port, final Path repository, final String user, final String password)
        throws IOException {
        m_root = repository.toAbsolutePath().normalize();
        if (!Files.isDirectory(m_root)) {
            throw new IllegalArgumentException("Not a folder: " + repository);
        }
        m_credentials = (user + ":" + password).getBytes(UTF_8);
        m_server = HttpServer.create(
            new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        m_executor = Executors.newCachedThreadPool();
        m_server.setExecutor(m_executor);
        m_server.createContext(BASE, this::handle);
    }

    /** Starts a server on the port (0: a free one) for the repository folder and the one user's credentials. */
    public static ServerStandIn start(final int port, final Path repository, final String user,
        final String password) throws IOException {
        final ServerStandIn server = new ServerStandIn(port, repository, user, password);
        server.m_server.start();
        return server;
    }

    /** @return the server's address, {@code http://127.0.0.1:<port>/knime} */
    public String getAddress() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/knime";
    }

    /** Stops the server at once. */
    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    /** Runs the server until the process is stopped; arguments: port, repository folder, user, password. */
    public static void main(final String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Arguments: port repositoryFolder user password");
            System.exit(2);
        }
        final ServerStandIn server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Server stand-in at " + server.getAddress());
    }

    private void handle(final HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Answer a) {
            send(ex, a.m_code, "text/plain; charset=UTF-8", a.getMessage().getBytes(UTF_8));
        } catch (Exception e) {
            System.err.println("Server stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(final HttpExchange ex) throws IOException {
        final String method = ex.getRequestMethod();
        final String raw = ex.getRequestURI().getRawPath();
        if (!raw.equals(BASE) && !raw.startsWith(BASE + "/")) {
            throw new Answer(404, "Not found: " + raw);
        }
        final String path = decode(raw.substring(BASE.length())).replaceAll("/{2,}", "/");
        final Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if ((path.isEmpty() || path.equals("/")) && method.equals("GET")) {
            sendJson(ex, 200, obj()
                .add("allowedAuthenticationTypes", Json.createArrayBuilder().add("Credentials")).build());
            return;
        }
        if (!authorized(ex)) {
            throw new Answer(401, "Wrong or missing credentials");
        }
        if (path.matches("/v4/repository([/:].*)?")) {
            repository(ex, method, path.substring("/v4/repository".length()), query);
        } else if (path.startsWith("/v4/jobs/")) {
            jobs(ex, method, path.substring("/v4/jobs/".length()), query);
        } else {
            // Only the repository and jobs resources exist in this stub, so any other REST path of
            // the real server answers 404 here.
            throw new Answer(404, "Not found: " + method + " " + path);
        }
    }

    /**
     * Only HTTP Basic credentials of the one user given at start are accepted in this stub, unlike
     * the real server, which serves many users and also accepts other authentication schemes.
     */
    private boolean authorized(final HttpExchange ex) {
        final String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            return MessageDigest.isEqual(Base64.getDecoder().decode(header.substring(6).trim()), m_credentials);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- repository ----

    private void repository(final HttpExchange ex, final String method, final String rest,
        final Map<String, String> query) throws IOException {
        String suffix = "";
        String itemPath = rest;
        final int colon = rest.lastIndexOf(':');
        if (colon >= 0 && rest.substring(colon + 1).matches("data|jobs|openapi")) {
            suffix = rest.substring(colon + 1);
            itemPath = rest.substring(0, colon);
        }
        itemPath = normalize(itemPath);
        final Path file = resolve(itemPath);
        final boolean exists = Files.exists(file);
        if (!exists && (method.equals("DELETE") || method.equals("GET") && suffix.isEmpty())) {
            throw new Answer(404, "No such item: " + itemPath);
        }
        switch (method + " " + suffix) {
            case "GET ":
                ex.getResponseHeaders().set("Last-Modified",
                    HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
                sendJson(ex, 200, item(file, itemPath, "true".equals(query.get("deep")) ? -1 : 1));
                break;
            case "PUT ":
                if (exists && (!Files.isDirectory(file) || isWorkflow(file))) {
                    throw new Answer(409, "An item that is not a workflow group exists at " + itemPath);
                }
                Files.createDirectories(file);
                sendJson(ex, 201, item(file, itemPath, 1));
                break;
            case "DELETE ":
                if (itemPath.equals("/")) {
                    throw new Answer(403, "The root cannot be deleted");
                }
                try (Stream<Path> all = Files.walk(file)) {
                    for (final Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
                send(ex, 204, null, NONE);
                break;
            case "GET data":
                if (!Files.isRegularFile(file)) {
                    throw new Answer(404, "No such file: " + itemPath);
                }
                send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
                break;
            case "PUT data":
                if (itemPath.equals("/") || !Files.isDirectory(file.getParent())) {
                    throw new Answer(404, "No such folder: " + itemPath.substring(0, itemPath.lastIndexOf('/') + 1));
                }
                if (Files.isDirectory(file)) {
                    throw new Answer(409, "A folder exists at " + itemPath);
                }
                Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
                send(ex, exists ? 200 : 201, null, NONE);
                break;
            case "POST jobs":
                final Job job = new Job(itemPath, workflow(file, itemPath));
                m_jobs.put(job.m_id, job);
                sendJson(ex, 201, job.toJson());
                break;
            case "GET openapi":
                sendJson(ex, 200, openApi(itemPath, workflow(file, itemPath)));
                break;
            default:
                throw new Answer(404, "Not found: " + method + " " + rest);
        }
    }

    /** @return the path with one leading slash and no trailing slash, "/" for the root */
    private static String normalize(final String path) {
        final String trimmed = path.replaceAll("^/+|/+$", "");
        for (final String segment : trimmed.split("/")) {
            if (segment.equals("..") || segment.equals(".")) {
                throw new Answer(400, "Invalid path: " + path);
            }
        }
        return "/" + trimmed;
    }

    private Path resolve(final String itemPath) {
        final Path file = m_root.resolve(itemPath.substring(1)).normalize();
        if (!file.startsWith(m_root)) {
            throw new Answer(400, "Invalid path: " + itemPath);
        }
        return file;
    }

    private static boolean isWorkflow(final Path dir) {
        return Files.isDirectory(dir) && Files.isRegularFile(dir.resolve(WORKFLOW_FILE));
    }

    /**
     * @param depth levels of children to list: 0 none, 1 the direct children, -1 all
     */
    private static JsonObject item(final Path file, final String itemPath, final int depth) throws IOException {
        final JsonObjectBuilder item = obj();
        if (!Files.isDirectory(file)) {
            return item.add("type", "Data").add("path", itemPath).add("size", Files.size(file)).build();
        }
        if (isWorkflow(file)) {
            return item.add("type", "Workflow").add("path", itemPath).build();
        }
        item.add("type", "WorkflowGroup").add("path", itemPath);
        if (depth != 0) {
            final JsonArrayBuilder children = Json.createArrayBuilder();
            try (Stream<Path> list = Files.list(file)) {
                for (final Path child : list.sorted().toList()) {
                    final String childPath = (itemPath.equals("/") ? "" : itemPath) + "/" + child.getFileName();
                    children.add(item(child, childPath, depth < 0 ? -1 : depth - 1));
                }
            }
            item.add("children", children);
        }
        return item.build();
    }

    private static JsonObject workflow(final Path dir, final String itemPath) throws IOException {
        if (!isWorkflow(dir)) {
            throw new Answer(404, "No such workflow: " + itemPath);
        }
        final String text = Files.readString(dir.resolve(WORKFLOW_FILE));
        return text.isBlank() ? JsonValue.EMPTY_JSON_OBJECT
            : parse(text, 500, "Could not read the workflow " + itemPath);
    }

    private static JsonObject object(final JsonObject parent, final String key) {
        final JsonValue value = parent.get(key);
        return value == null || value == JsonValue.NULL ? JsonValue.EMPTY_JSON_OBJECT : value.asJsonObject();
    }

    /**
     * The document built here holds only the execution path, with the content types of input and
     * output resources and no parameters, schemas or responses; the real server describes the
     * workflow's whole interface in its OpenAPI document.
     */
    private static JsonObject openApi(final String itemPath, final JsonObject definition) {
        final JsonObject in = object(definition, "inputResources");
        final JsonObject out = object(definition, "outputResources");
        final JsonObjectBuilder post = obj();
        if (!in.isEmpty()) {
            // a workflow without input resources takes no request body
            post.add("requestBody", obj().add("content",
                obj().add("multipart/form-data", obj().add("encoding", encoding(in)))));
        }
        if (!out.isEmpty()) {
            post.add("x-knime-output-resources", obj().add("encoding", encoding(out)));
        }
        return obj().add("openapi", "3.0.1").add("paths", obj()
            .add("/v4/repository" + itemPath + ":execution", obj().add("post", post))).build();
    }

    private static JsonObjectBuilder encoding(final JsonObject types) {
        final JsonObjectBuilder encoding = obj();
        types.forEach((name, type) -> encoding.add(name, obj().add("contentType", text(type))));
        return encoding;
    }

    // ---- jobs ----

    private void jobs(final HttpExchange ex, final String method, final String rest,
        final Map<String, String> query) throws IOException {
        final String id = rest.replaceAll("/.*", "");
        final String sub = rest.substring(Math.min(id.length() + 1, rest.length()));
        final Job job = m_jobs.get(id);
        if (job == null) {
            throw new Answer(404, "No such job: " + id);
        }
        if (method.equals("GET") && sub.startsWith("output-resources/")) {
            final Part part;
            synchronized (job) {
                part = job.m_outputResources.get(sub.substring("output-resources/".length()));
            }
            if (part == null) {
                throw new Answer(404, "No such output resource: " + sub);
            }
            send(ex, 200, part.type(), part.bytes());
            return;
        }
        switch (method + " " + sub) {
            case "GET ":
                synchronized (job) {
                    // An asynchronous execution ends here, when a later GET reads the job, and not
                    // in the background as on the real server, so a job started with async=true
                    // stays EXECUTING until it is read again.
                    job.m_pending.run();
                }
                sendJson(ex, 200, job.toJson());
                break;
            case "PUT ":
                final String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                final JsonObject parameters = object(parse(text, 400, "No JSON object"), "inputParameters");
                parameters.keySet().forEach(job::checkParameter);
                synchronized (job) {
                    job.m_inputParameters = parameters;
                }
                send(ex, 204, null, NONE);
                break;
            case "DELETE ":
                m_jobs.remove(id);
                send(ex, 204, null, NONE);
                break;
            case "POST ":
                execute(job, ex, "true".equals(query.get("async")));
                sendJson(ex, 200, job.toJson());
                break;
            case "DELETE execution":
                synchronized (job) {
                    job.m_pending = NOTHING;
                    job.m_state = "IDLE";
                }
                send(ex, 204, null, NONE);
                break;
            case "GET report":
                // The report is one line of text naming the job and the format, sent as
                // octet-stream whatever format is asked for; the real server renders the job's
                // actual report in that format.
                send(ex, 200, "application/octet-stream",
                    ("Report of job " + id + " as " + query.getOrDefault("format", "PDF")).getBytes(UTF_8));
                break;
            default:
                throw new Answer(404, "Not found: " + method + " /v4/jobs/" + rest);
        }
    }

    private static void execute(final Job job, final HttpExchange ex, final boolean async) throws IOException {
        final byte[] body = ex.getRequestBody().readAllBytes();
        final String json = new String(body, UTF_8);
        final Matcher boundary = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        final Map<String, JsonValue> values;
        synchronized (job) {
            values = new LinkedHashMap<>(job.m_inputParameters);
        }
        final List<Part> parts = new ArrayList<>();
        if (boundary.find()) {
            parts.addAll(multipart(body, boundary.group(1) != null ? boundary.group(1) : boundary.group(2)));
            for (final Part part : parts) {
                if (!job.m_inputResources.containsKey(part.name())) {
                    throw new Answer(500, "Workflow " + job.m_workflow + " does not have an input resource named "
                        + part.name());
                }
            }
        } else if (!json.isBlank()) {
            final JsonObject given = parse(json, 400, "No JSON object");
            given.keySet().forEach(job::checkParameter);
            values.putAll(given);
        }
        final JsonObjectBuilder outputValues = obj();
        final JsonArrayBuilder messages = Json.createArrayBuilder();
        boolean failed = false;
        for (final Map.Entry<String, JsonValue> e : values.entrySet()) {
            outputValues.add(e.getKey(), e.getValue());
            if (e.getValue() instanceof JsonObject o && (o.containsKey("fail") || o.containsKey("warn"))) {
                failed |= o.containsKey("fail");
                final JsonValue text = o.containsKey("fail") ? o.get("fail") : o.get("warn");
                messages.add(obj().add("node", e.getKey())
                    .add("messageType", o.containsKey("fail") ? "ERROR" : "WARNING")
                    .add("message", text(text)));
            }
        }
        final String finalState = failed ? "EXECUTION_FAILED" : "EXECUTION_FINISHED";
        final Runnable finish = () -> {
            job.m_pending = NOTHING;
            job.m_state = finalState;
            job.m_outputValues = outputValues.build();
            parts.forEach(p -> job.m_outputResources.put(p.name(), p));
            job.m_messages = messages.build();
        };
        synchronized (job) {
            job.m_outputValues = JsonValue.EMPTY_JSON_OBJECT;
            job.m_outputResources = new LinkedHashMap<>();
            job.m_messages = JsonValue.EMPTY_JSON_ARRAY;
            job.m_pending = NOTHING;
            if (async) {
                job.m_state = "EXECUTING";
                job.m_pending = finish;
            } else {
                finish.run();
            }
        }
    }

    /** Parses a {@code multipart/form-data} body; as ISO-8859-1 text each byte is one char. */
    private static List<Part> multipart(final byte[] body, final String boundary) {
        final String text = new String(body, ISO_8859_1);
        final String delimiter = "--" + boundary;
        final List<Part> parts = new ArrayList<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
            final int start = pos + delimiter.length();
            final int end = text.indexOf("\r\n" + delimiter, start);
            final int headerEnd = text.indexOf("\r\n\r\n", start);
            final Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : text.substring(start, headerEnd));
            if (end < 0 || headerEnd < 0 || headerEnd > end || !name.find()) {
                throw new Answer(400, "Malformed multipart body");
            }
            final Matcher type = PART_TYPE.matcher(text.substring(start, headerEnd));
            parts.add(new Part(new String((name.group(1) != null ? name.group(1) : name.group(2)).getBytes(ISO_8859_1),
                UTF_8), type.find() ? type.group(1).trim() : "application/octet-stream",
                text.substring(headerEnd + 4, end).getBytes(ISO_8859_1)));
            pos = end + 2;
        }
        return parts;
    }

    // ---- plumbing ----

    private static JsonObjectBuilder obj() {
        return Json.createObjectBuilder();
    }

    /** @return a JSON string's text, any other value's JSON */
    private static String text(final JsonValue value) {
        return value instanceof JsonString s ? s.getString() : value.toString();
    }

    private static JsonObject parse(final String text, final int code, final String error) {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        } catch (RuntimeException e) {
            throw new Answer(code, error + ": " + e.getMessage());
        }
    }

    private static String decode(final String raw) {
        try {
            return URLDecoder.decode(raw.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Answer(400, "Malformed percent-encoding: " + raw);
        }
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static void sendJson(final HttpExchange ex, final int code, final JsonObject json) throws IOException {
        send(ex, code, "application/json", json.toString().getBytes(UTF_8));
    }

    private static void send(final HttpExchange ex, final int code, final String type, final byte[] bytes)
        throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

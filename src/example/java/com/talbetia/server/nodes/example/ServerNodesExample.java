/*
 * Starts an embedded OSGi framework and then the plug-in's bundle activator against the
 * framework's own bundle context, and uses the connection service that this start registers. run
 * reads plugin.xml to create the factory class mapper and the connector node factory, and prints
 * how the old factory names map. It then configures and executes the connector node from the
 * arguments, and turns its output spec into a server connection that lists workflows and runs one
 * workflow with the JSON input. Failures in run are reported through the service's handle method,
 * and the activator and framework are then stopped either way.
 */
package com.talbetia.server.nodes.example;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.xml.parsers.DocumentBuilderFactory;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.MapNodeFactoryClassMapper;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.workflow.WorkflowContext;
import org.knime.workflowservices.IWorkflowBackend;
import org.knime.workflowservices.connection.CallWorkflowConnectionConfiguration;
import org.knime.workflowservices.connection.IServerConnection;
import org.knime.workflowservices.connection.KNIMEServerAwareConnectionService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Does the host's part, and no more: starts the plug-in, runs the server connector node and calls a workflow of the
 * server through the connection service.
 * <p>
 * Arguments: server address (e.g. http://127.0.0.1:8080/knime), user, password, workflow path, input JSON text.
 */
public final class ServerNodesExample {

    /** Factory class names as older saved workflows hold them. */
    private static final String[] OLD_FACTORY_NAMES = {
        "org.knime.productivity.callworkflow.table.CallWorkflowTableNodeFactory",
        "org.knime.productivity.callworkflow.table.Post43CallWorkflowTableNodeFactory",
        "com.talbetia.server.nodes.callworkflow.CallRemoteWorkflowNodeFactory"};

    private ServerNodesExample() {
    }

    public static void main(final String[] args) throws Exception {
        // Any count other than five prints the usage line and exits with status 2 before a
        // framework exists.
        if (args.length != 5) {
            System.err.println("Arguments: <server address> <user> <password> <workflow path> <input JSON>");
            System.exit(2);
        }
        // Uses the first FrameworkFactory that ServiceLoader finds on the class path; storage is a
        // new temporary directory cleaned on first init, so no bundle state from an earlier run is
        // reused.
        final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
            .newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
                Files.createTempDirectory("osgi").toString(), Constants.FRAMEWORK_STORAGE_CLEAN,
                Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        final BundleContext context = framework.getBundleContext();
        // The activator class is the one the plug-in's manifest names; it is created through its
        // no-argument constructor and started by hand, not installed as a bundle.
        final BundleActivator activator = (BundleActivator)Class.forName(readActivatorName())
            .getDeclaredConstructor().newInstance();
        activator.start(context);
        // The lookup has to follow activator.start, since starting the activator is what registers
        // this service.
        final KNIMEServerAwareConnectionService service =
            context.getService(context.getServiceReference(KNIMEServerAwareConnectionService.class));
        try {
            run(service, args);
        } catch (Exception e) {
            // handle gives an empty Optional for errors it has no message for; then the
            // exception's own message is printed, or the text null when it has none.
            System.out.println("Failed: " + service.handle(e).orElse(String.valueOf(e.getMessage())));
        } finally {
            // The activator stops before the framework, and waitForStop waits at most 10000
            // milliseconds.
            activator.stop(context);
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    private static void run(final KNIMEServerAwareConnectionService service, final String[] args)
        throws Exception {
        final Document pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ServerNodesExample.class.getResourceAsStream("/plugin.xml"));
        final MapNodeFactoryClassMapper mapper = (MapNodeFactoryClassMapper)newInstance(pluginXml,
            "NodeFactoryClassMapper", "classMapper");
        for (final String name : OLD_FACTORY_NAMES) {
            final NodeFactory<?> factory = mapper.mapFactoryClassName(name);
            System.out.println("Mapped " + name + " -> " + (factory == null ? null : factory.getClass().getName()));
        }

        final NodeFactory<?> connectorFactory = (NodeFactory<?>)newInstance(pluginXml, "node", "factory-class");
        final NodeModel connector = connectorFactory.createNodeModel();
        // These keys match the ones the server connector settings read; both timeouts are in
        // seconds there, and the working directory is the root.
        final NodeSettings settings = new NodeSettings("model");
        settings.addString("server-url", args[0]);
        settings.addString("working-directory", "/");
        settings.addInt("connection-timeout", 30);
        settings.addInt("read-timeout", 30);
        final NodeSettings auth = settings.addNodeSettings("user_pwd");
        auth.addString("user", args[1]);
        auth.addString("password", args[2]);
        // Follows the node order of settings, then configure with no input specs, then execute;
        // the first output port's spec is what the service turns into a connection.
        connector.loadSettings(settings);
        final PortObjectSpec spec = connector.configureModel(null)[0];
        connector.executeModel(null, new ExecutionContext());
        // orElseThrow raises NoSuchElementException when the service makes no connection from this
        // spec, and main then reports it as a failure.
        try (IServerConnection connection = service.createKNIMEServerConnection(spec,
            new WorkflowContext(args[1], null, null, null, false)).orElseThrow()) {
            System.out.println("Workflows on " + connection.getHost() + ": " + connection.listWorkflows());
            try (IWorkflowBackend backend = connection.createWorkflowBackend(
                new CallWorkflowConnectionConfiguration().setWorkflowPath(args[3]))) {
                backend.loadWorkflow();
                // The input text must be a JSON object, and each top-level key becomes one input
                // parameter of that name, in text order; for example {"json-input": {"a": 1}}
                // yields the single entry json-input holding {"a": 1}.
                final Map<String, ExternalNodeData> input = new LinkedHashMap<>();
                final JsonObject json = Json.createReader(new StringReader(args[4])).readObject();
                for (final Map.Entry<String, JsonValue> e : json.entrySet()) {
                    input.put(e.getKey(), ExternalNodeData.builder(e.getKey()).jsonValue(e.getValue()).build());
                }
                System.out.println("State: " + backend.execute(input));
                System.out.println("Output values: " + backend.getOutputValues());
                System.out.println("Message: " + backend.getWorkflowMessage());
            }
        } finally {
            // Once the connector has executed, it is reset and disposed even if the connection or
            // the workflow call throws.
            connector.resetModel();
            connector.disposeModel();
        }
    }

    /**
     * Creates the class named by an attribute of the first element with the given tag. With no
     * such element, item(0) is null and getAttribute throws NullPointerException. A missing
     * attribute reads as an empty string, which Class.forName cannot load.
     */
    private static Object newInstance(final Document pluginXml, final String element, final String attribute)
        throws Exception {
        final String className = ((Element)pluginXml.getElementsByTagName(element).item(0)).getAttribute(attribute);
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Returns the Bundle-Activator header of the first manifest on the class path whose
     * Bundle-SymbolicName starts with the plug-in's package prefix; startsWith still matches when
     * the header carries directives after a semicolon.
     */
    private static String readActivatorName() throws Exception {
        final Enumeration<URL> manifests = ServerNodesExample.class.getClassLoader()
            .getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                final Manifest manifest = new Manifest(in);
                final String name = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                if (name != null && name.startsWith("com.talbetia.server.nodes")) {
                    return manifest.getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
                }
            }
        }
        throw new IllegalStateException("No bundle manifest of the plug-in on the class path");
    }
}

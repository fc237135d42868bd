/*
 * Starts an OSGi framework from the first FrameworkFactory found, with storage in a JUnit
 * temporary directory, and runs the plug-in's activator against the framework's bundle context.
 * After start, the connection service must be the plug-in's implementation, and after stop no
 * reference to it may remain. The framework is stopped in finally, waiting up to 10000
 * milliseconds.
 */
package com.talbetia.server.nodes;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talbetia.server.nodes.callworkflow.connection.KNIMEServerAwareConnectionServiceImpl;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.workflowservices.connection.KNIMEServerAwareConnectionService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

class ServerNodesActivatorTest {

    @Test
    void startRegistersTheConnectionServiceAndStopWithdrawsIt(@TempDir final Path storage) throws Exception {
        final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
            .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
        framework.start();
        try {
            final BundleContext context = framework.getBundleContext();
            final ServerNodesActivator activator = new ServerNodesActivator();
            activator.start(context);
            assertInstanceOf(KNIMEServerAwareConnectionServiceImpl.class,
                context.getService(context.getServiceReference(KNIMEServerAwareConnectionService.class)));
            activator.stop(context);
            // getServiceReference returns null once no service of that type is registered, so stop
            // must have withdrawn the registration.
            assertNull(context.getServiceReference(KNIMEServerAwareConnectionService.class));
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}

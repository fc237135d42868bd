/*
 * Bundle lifecycle hook: start registers one KNIMEServerAwareConnectionServiceImpl in the OSGi
 * service registry under the KNIMEServerAwareConnectionService interface and keeps the
 * registration, and stop withdraws it before the plugin base class shuts down.
 */
package com.talbetia.server.nodes;

import com.talbetia.server.nodes.callworkflow.connection.KNIMEServerAwareConnectionServiceImpl;

import java.util.Hashtable;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.knime.workflowservices.connection.KNIMEServerAwareConnectionService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator that registers the {@link KNIMEServerAwareConnectionService}.
 */
public class ServerNodesActivator extends AbstractUIPlugin {

    /**
     * Set by start and read by stop; null until start has assigned it.
     */
    private ServiceRegistration<?> m_knimeServerConnectionRegistration;


    @Override
    public void start(final BundleContext bundleContext) throws Exception {
        // The base plugin starts first, so it is initialised before the service becomes visible to
        // others.
        super.start(bundleContext);
        // The properties table is empty, so consumers find the service by its interface type
        // alone.
        m_knimeServerConnectionRegistration =
                bundleContext.registerService(KNIMEServerAwareConnectionService.class,
                    new KNIMEServerAwareConnectionServiceImpl(), new Hashtable<>());
    }

    @Override
    public void stop(final BundleContext bundleContext) throws Exception {

        // Withdrawn before the base class stops, so no consumer obtains the service from a plugin
        // that is shutting down.
        m_knimeServerConnectionRegistration.unregister();

        super.stop(bundleContext);
    }

}

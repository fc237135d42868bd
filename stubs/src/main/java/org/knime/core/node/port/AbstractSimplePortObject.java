// Stand-in for the host's API: a port object saved into a ModelContent, beside its spec.
package org.knime.core.node.port;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;

public abstract class AbstractSimplePortObject implements PortObject {

    protected abstract void save(ModelContentWO model);

    protected abstract void load(ModelContentRO model, PortObjectSpec spec) throws InvalidSettingsException;

    public abstract static class AbstractSimplePortObjectSerializer<T extends AbstractSimplePortObject> {

        public final void savePortObject(final T portObject, final ModelContentWO model) {
            portObject.save(model);
        }

        /** @param spec the port's spec, read by its own serializer */
        public final T loadPortObject(final ModelContentRO model, final PortObjectSpec spec)
            throws InvalidSettingsException {
            final T portObject = AbstractSimplePortObjectSpec.newInstance(getClass());
            portObject.load(model, spec);
            return portObject;
        }
    }
}

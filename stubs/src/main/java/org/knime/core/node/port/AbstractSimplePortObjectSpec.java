// Stand-in for the host's API: a port spec saved into a ModelContent.
package org.knime.core.node.port;

import java.lang.reflect.ParameterizedType;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;

public abstract class AbstractSimplePortObjectSpec implements PortObjectSpec {

    protected abstract void save(ModelContentWO model);

    protected abstract void load(ModelContentRO model) throws InvalidSettingsException;

    @SuppressWarnings("unchecked")
    static <T> T newInstance(final Class<?> serializerClass) {
        final ParameterizedType t = (ParameterizedType)serializerClass.getGenericSuperclass();
        try {
            return ((Class<T>)t.getActualTypeArguments()[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot instantiate " + t.getActualTypeArguments()[0], e);
        }
    }

    /**
     * This stub's serializer reads and writes a ModelContent directly, where the host's works on
     * the zip streams of a saved port spec.
     */
    public abstract static class AbstractSimplePortObjectSpecSerializer<T extends AbstractSimplePortObjectSpec> {

        public final void savePortObjectSpec(final T spec, final ModelContentWO model) {
            spec.save(model);
        }

        public final T loadPortObjectSpec(final ModelContentRO model) throws InvalidSettingsException {
            final T spec = newInstance(getClass());
            spec.load(model);
            return spec;
        }
    }
}

// Stand-in for the host's API: a NodeFactoryClassMapper backed by a map of names to factory classes.
package org.knime.core.node;

import java.util.Map;

public abstract class MapNodeFactoryClassMapper extends NodeFactoryClassMapper {

    protected abstract Map<String, Class<? extends NodeFactory<? extends NodeModel>>> getMapInternal();

    @Override
    public final NodeFactory<? extends NodeModel> mapFactoryClassName(final String factoryClassName) {
        final Class<? extends NodeFactory<? extends NodeModel>> c = getMapInternal().get(factoryClassName);
        if (c == null) {
            return null;
        }
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            NodeLogger.getLogger(getClass()).error("Cannot instantiate " + c.getName(), e);
            return null;
        }
    }
}

// Stand-in for the host's API: maps the class name of a former node factory to a factory.
package org.knime.core.node;

public abstract class NodeFactoryClassMapper {

    public abstract NodeFactory<? extends NodeModel> mapFactoryClassName(String factoryClassName);
}

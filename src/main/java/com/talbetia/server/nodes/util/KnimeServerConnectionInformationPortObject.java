package com.talbetia.server.nodes.util;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformationPortObject;
import org.knime.core.node.port.AbstractSimplePortObject;
import org.knime.core.node.port.PortType;

/**
 * Port object that contains knime server connection information.
 */
public class KnimeServerConnectionInformationPortObject extends ConnectionInformationPortObject  {

    /**
     * Serializer.
     */
    public static final class Serializer
    extends
    AbstractSimplePortObject.AbstractSimplePortObjectSerializer<KnimeServerConnectionInformationPortObject> {
    }

    /**
     * Port type.
     */
    public static final PortType TYPE = ConnectionInformationPortObject.TYPE;

    /**
     * Optional port type.
     */
    public static final PortType TYPE_OPTIONAL = ConnectionInformationPortObject.TYPE_OPTIONAL;

 /**
    * Creates a KnimeServerConnectionInformationPortObject based on the provided {@code connectionInformationPortObjectSpec}.
    *
    * @param connectionInformationPortObjectSpec A connection information port object specification.
    */
    public KnimeServerConnectionInformationPortObject(final KnimeServerConnectionInformationPortObjectSpec connectionInformationPortObjectSpec) {
        // The spec is kept by the base class and this class adds no state. TYPE and TYPE_OPTIONAL
        // are the generic connection information port types.
        super(connectionInformationPortObjectSpec);
     }

    /**
     * Default constructor.
     */
    public KnimeServerConnectionInformationPortObject() {
        // Nothing to do here.
    }
}

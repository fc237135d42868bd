/*
 * Carries a KnimeServerConnectionInformation as a port spec, so downstream nodes get the server
 * details before execution. The framework creates it with the no-argument constructor and then
 * calls load, which replaces the held information from model content; save writes it back.
 * Equality requires the same class and is otherwise decided by the superclass, while the hash
 * comes from the held information.
 */
package com.talbetia.server.nodes.util;

import javax.swing.JComponent;

import org.knime.base.filehandling.remote.connectioninformation.port.ConnectionInformationPortObjectSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

/** Spec for {@link KnimeServerConnectionInformationPortObject}. */
public class KnimeServerConnectionInformationPortObjectSpec extends ConnectionInformationPortObjectSpec {

    /**
     * Handles (de-)serialization of KnimeServerConnectionInformationPortObjectSpec.
     */
    public static final class Serializer
        extends AbstractSimplePortObjectSpec.AbstractSimplePortObjectSpecSerializer<KnimeServerConnectionInformationPortObjectSpec> {
        // No overrides
    }

    /**
     * Null after the no-argument constructor until load runs.
     */
    private KnimeServerConnectionInformation m_connectionInformation;

    /**
     * Framework. Do not use.
     */
    public KnimeServerConnectionInformationPortObjectSpec() {
    }

    /** @param i the remote file information */
    public KnimeServerConnectionInformationPortObjectSpec(final KnimeServerConnectionInformation i) {
        m_connectionInformation = i;
    }

    @Override
    public KnimeServerConnectionInformation getConnectionInformation() {
        return m_connectionInformation;
    }

    @Override
    public JComponent[] getViews() {
        // No views are offered for this spec.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object ospec) {
        if (ospec == this) {
            return true;
        }
        if (!(ospec instanceof KnimeServerConnectionInformationPortObjectSpec)) {
            return false;
        }
        // The type check above keeps specs of other classes unequal; the remaining comparison is
        // left to the superclass.
        return super.equals(ospec);
    }

    @Override
    public int hashCode() {
        // Null information hashes to 0.
        return m_connectionInformation == null ? 0 : m_connectionInformation.hashCode();
    }

    /** {@inheritDoc} */
    @Override
    protected void save(final ModelContentWO model) {
        // Needs the information to be set; a spec from the no-argument constructor must be loaded
        // first.
        m_connectionInformation.save(model);
    }

    /** {@inheritDoc} */
    @Override
    protected void load(final ModelContentRO model) throws InvalidSettingsException {
        // Replaces any information held before.
        m_connectionInformation = KnimeServerConnectionInformation.load(model);
    }
}

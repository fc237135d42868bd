// Stand-in for the host's API: a mount point of the explorer.
package org.knime.workbench.explorer;

import org.knime.workbench.explorer.view.AbstractContentProvider;

public final class MountPoint {

    private final String m_mountID;

    private final AbstractContentProvider m_provider;

    MountPoint(final String mountID, final AbstractContentProvider provider) {
        m_mountID = mountID;
        m_provider = provider;
    }

    public String getMountID() {
        return m_mountID;
    }

    public AbstractContentProvider getProvider() {
        return m_provider;
    }
}

// Stand-in for the host's API: the explorer's mount points; mount/unmount stand for the host's part.
package org.knime.workbench.explorer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.workbench.explorer.view.AbstractContentProvider;

public final class ExplorerMountTable {

    private static final Map<String, MountPoint> MOUNTED = new LinkedHashMap<>();

    private ExplorerMountTable() {
    }

    public static synchronized List<String> getAllVisibleMountIDs() {
        return new ArrayList<>(MOUNTED.keySet());
    }

    public static synchronized MountPoint getMountPoint(final String mountID) {
        return MOUNTED.get(mountID);
    }

    public static synchronized MountPoint mount(final String mountID, final AbstractContentProvider provider) {
        final MountPoint mountPoint = new MountPoint(mountID, provider);
        MOUNTED.put(mountID, mountPoint);
        return mountPoint;
    }

    public static synchronized void unmount(final String mountID) {
        MOUNTED.remove(mountID);
    }
}

// Stand-in for the host's API: the content provider behind an explorer mount point.
package org.knime.workbench.explorer.view;

public abstract class AbstractContentProvider {
}

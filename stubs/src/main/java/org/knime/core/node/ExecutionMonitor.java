// Stand-in for the host's API: progress and cancelation of a running node.
package org.knime.core.node;

public class ExecutionMonitor {
}

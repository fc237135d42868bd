// Stand-in for the host's API: the context a node executes in.
package org.knime.core.node;

public class ExecutionContext extends ExecutionMonitor {
}

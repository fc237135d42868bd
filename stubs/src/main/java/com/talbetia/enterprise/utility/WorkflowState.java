// Stand-in for the server's client library: the state of a job on the server.
package com.talbetia.enterprise.utility;

public enum WorkflowState {
    IDLE, EXECUTING, EXECUTION_FINISHED, EXECUTION_FAILED
}

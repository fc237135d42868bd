// Stand-in for the host's API: the factory of one of the host's call-workflow nodes (model not rebuilt).
package org.knime.workflowservices.json.row.caller.remote;

import org.knime.workflowservices.json.table.caller.CallWorkflowTableNodeFactory;

public class CallRemoteWorkflowNodeFactory extends CallWorkflowTableNodeFactory {
}

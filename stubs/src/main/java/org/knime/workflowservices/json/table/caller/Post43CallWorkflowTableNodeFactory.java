// Stand-in for the host's API: the factory of one of the host's call-workflow nodes (model not rebuilt).
package org.knime.workflowservices.json.table.caller;

public class Post43CallWorkflowTableNodeFactory extends CallWorkflowTableNodeFactory {
}

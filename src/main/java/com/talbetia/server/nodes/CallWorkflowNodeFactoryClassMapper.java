/*
 * Supplies, through getMapInternal, a fixed table from old Call Workflow factory class names to
 * the current factory classes, for MapNodeFactoryClassMapper to use when it finds one of those old
 * names.
 */
package com.talbetia.server.nodes;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.knime.core.node.MapNodeFactoryClassMapper;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeModel;
import org.knime.workflowservices.json.row.caller.remote.CallRemoteWorkflowNodeFactory;
import org.knime.workflowservices.json.table.caller.CallWorkflowTableNodeFactory;
import org.knime.workflowservices.json.table.caller.Post43CallWorkflowTableNodeFactory;

/**
 * Node factory mapper for the Call Workflow nodes. Maps the class names of the former node factories to the
 * factories that are used now.
 */
public final class CallWorkflowNodeFactoryClassMapper extends MapNodeFactoryClassMapper {

    /**
     * Keys are exact fully qualified class-name strings, so any difference in package or spelling
     * means no match; the builder throws on a duplicate key when build runs during class
     * initialisation.
     */
    private static final Map<String, Class<? extends NodeFactory<? extends NodeModel>>> MAP =
        ImmutableMap.<String, Class<? extends NodeFactory<? extends NodeModel>>> builder()//
        .put("org.knime.productivity.callworkflow.table.CallWorkflowTableNodeFactory", CallWorkflowTableNodeFactory.class)//
        .put("org.knime.productivity.callworkflow.table.Post43CallWorkflowTableNodeFactory", Post43CallWorkflowTableNodeFactory.class)//
        .put("com.talbetia.server.nodes.callworkflow.CallRemoteWorkflowNodeFactory", CallRemoteWorkflowNodeFactory.class)//
        .build();

    @Override
    protected Map<String, Class<? extends NodeFactory<? extends NodeModel>>> getMapInternal() {
        // Every call returns the same immutable instance, so callers cannot change the mapping.
        return MAP;
    }

}

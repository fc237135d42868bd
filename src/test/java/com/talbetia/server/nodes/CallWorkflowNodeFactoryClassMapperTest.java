/*
 * Checks that the factory class mapper turns each of three former factory class names into an
 * instance of the matching current factory, comparing the classes of the returned instances.
 */
package com.talbetia.server.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.knime.workflowservices.json.row.caller.remote.CallRemoteWorkflowNodeFactory;
import org.knime.workflowservices.json.table.caller.CallWorkflowTableNodeFactory;
import org.knime.workflowservices.json.table.caller.Post43CallWorkflowTableNodeFactory;

class CallWorkflowNodeFactoryClassMapperTest {

    @Test
    void mapsTheFormerFactoryNamesToTheFactoriesUsedNow() {
        final CallWorkflowNodeFactoryClassMapper mapper = new CallWorkflowNodeFactoryClassMapper();
        // getClass on a null result would throw NullPointerException, so each of these names must
        // also yield a factory.
        assertEquals(CallWorkflowTableNodeFactory.class, mapper
            .mapFactoryClassName("org.knime.productivity.callworkflow.table.CallWorkflowTableNodeFactory").getClass());
        assertEquals(Post43CallWorkflowTableNodeFactory.class, mapper
            .mapFactoryClassName("org.knime.productivity.callworkflow.table.Post43CallWorkflowTableNodeFactory")
            .getClass());
        assertEquals(CallRemoteWorkflowNodeFactory.class, mapper
            .mapFactoryClassName("com.talbetia.server.nodes.callworkflow.CallRemoteWorkflowNodeFactory").getClass());
        // A connector factory name that the mapper does not handle yields null rather than an
        // exception.
        assertNull(mapper.mapFactoryClassName(
            "com.talbetia.server.nodes.filehandling.connector.ServerConnectorNodeFactory"));
    }
}

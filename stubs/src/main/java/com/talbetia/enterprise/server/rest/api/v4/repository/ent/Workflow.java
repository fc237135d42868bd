// Stand-in for the server's client library: a workflow in the server's repository.
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

public class Workflow extends RepositoryItem {

    public Workflow(final String path) {
        super(Type.Workflow, path);
    }
}

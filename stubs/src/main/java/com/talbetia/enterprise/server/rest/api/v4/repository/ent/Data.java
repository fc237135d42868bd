// Stand-in for the server's client library: a data file in the server's repository.
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

public class Data extends RepositoryItem {

    private final long m_size;

    public Data(final String path, final long size) {
        super(Type.Data, path);
        m_size = size;
    }

    public long getSize() {
        return m_size;
    }
}

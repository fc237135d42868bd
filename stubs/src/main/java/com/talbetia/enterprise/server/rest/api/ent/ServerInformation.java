// Stand-in for the server's client library: what the server tells about itself (allowed authentication types).
package com.talbetia.enterprise.server.rest.api.ent;

import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ServerInformation {

    private final Set<AuthenticationType> m_allowedAuthTypes = EnumSet.noneOf(AuthenticationType.class);

    public ServerInformation(final Collection<AuthenticationType> allowedAuthTypes) {
        m_allowedAuthTypes.addAll(allowedAuthTypes);
    }

    public Set<AuthenticationType> getAllowedAuthTypes() {
        return Collections.unmodifiableSet(m_allowedAuthTypes);
    }
}

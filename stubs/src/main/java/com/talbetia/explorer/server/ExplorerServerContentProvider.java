// Stand-in for the server's explorer integration: the content provider of a mount point that is a server.
package com.talbetia.explorer.server;

import com.talbetia.enterprise.client.rest.BasicRestAuthenticator;
import com.talbetia.enterprise.server.rest.api.ent.ServerInformation;
import com.talbetia.enterprise.utility.KnimeServerConstants.AuthenticationType;

import java.net.URI;
import java.util.Optional;

import org.knime.workbench.explorer.view.AbstractContentProvider;

public class ExplorerServerContentProvider extends AbstractContentProvider {

    private final URI m_restAddress;

    private final AuthenticationType m_usedAuthType;

    /** @param restAddress the server's REST address, ending in "/rest" */
    public ExplorerServerContentProvider(final URI restAddress, final AuthenticationType usedAuthType) {
        m_restAddress = restAddress;
        m_usedAuthType = usedAuthType;
    }

    public Optional<URI> getRESTAddress() {
        return Optional.ofNullable(m_restAddress);
    }

    public AuthenticationType getUsedAuthenticationType() {
        return m_usedAuthType;
    }

    /** Asks the server at the REST address, without credentials; throws if that fails. */
    public static ServerInformation fetchServerInformation(final URI restAddress) {
        return new BasicRestAuthenticator(null, restAddress.toString(), null, null).getServerInformation();
    }
}

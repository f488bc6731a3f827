/*
 * Adapts the deprecated SocketFactory above to the cj.protocol.SocketFactory interface by wrapping
 * an instance of it. The wrapper extends StandardSocketFactory, so the TLS handshake still uses
 * the inherited implementation. Connecting and the two handshake hooks are handed to the wrapped
 * factory.
 */
package com.tortavik.bsp_core.shaded.mysql.jdbc;

import com.tortavik.bsp_core.shaded.mysql.cj.conf.PropertySet;
import com.tortavik.bsp_core.shaded.mysql.cj.log.Log;
import com.tortavik.bsp_core.shaded.mysql.cj.protocol.ServerSession;
import com.tortavik.bsp_core.shaded.mysql.cj.protocol.SocketConnection;
import com.tortavik.bsp_core.shaded.mysql.cj.protocol.StandardSocketFactory;

import java.io.Closeable;
import java.io.IOException;

public class SocketFactoryWrapper extends StandardSocketFactory implements com.tortavik.bsp_core.shaded.mysql.cj.protocol.SocketFactory {
    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public <T extends Closeable> T connect(String host, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The property set is flattened to Properties for the wrapped factory, and loginTimeout is
        // not passed on. The returned socket is kept in the inherited rawSocket field before being
        // cast to the caller's T.
        this.rawSocket = this.socketFactory.connect(host, portNumber, pset.exposeAsProperties());
        return (T) this.rawSocket;
    }

    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    /**
     * The socket returned by the wrapped hook is discarded here and in afterHandshake.
     */
    public void beforeHandshake() throws IOException {
        this.socketFactory.beforeHandshake();
    }

    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}

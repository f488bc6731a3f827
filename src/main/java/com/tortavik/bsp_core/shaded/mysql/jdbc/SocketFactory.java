/*
 * Declares a deprecated contract for opening a socket from a host, port and properties, with two
 * handshake hooks that each return a socket.
 */
package com.tortavik.bsp_core.shaded.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {
    Socket connect(String host, int port, Properties props) throws SocketException, IOException;

    Socket beforeHandshake() throws SocketException, IOException;

    Socket afterHandshake() throws SocketException, IOException;
}

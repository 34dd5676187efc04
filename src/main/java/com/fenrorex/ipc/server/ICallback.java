/*
 * Receives each Packet that a connection handler decodes from its stream.
 */
package com.fenrorex.ipc.server;

import com.fenrorex.ipc.protocol.Packet;

public interface ICallback {

    void onPacket(Packet packet);

}

package app.session;

import app.socket.Packet;

/**
 * A packet of the tracker's session with the server.
 */
public class Session extends Packet {
}

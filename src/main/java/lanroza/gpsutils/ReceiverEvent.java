package lanroza.gpsutils;

import ewe.ui.Event;

/**
 * Event sent by a <code>SerialGPSConnection</code> to its listener: a new point was read
 * (target: the connection's current point) or the connection status changed (target: the
 * connection).
 */
public class ReceiverEvent extends Event {
    /** A new GPS point is available */
    public static final int NEWPOINT = 20001;
    /** The GPS connection status changed */
    public static final int STATUSCHANGED = 20002;
}

package lanroza.gpsutils;

/**
 * Implemented by the views that show the position and the track followed by a
 * <code>PositionTracer</code>.
 */
public interface XPositionDisplayer {
    /**
     * Takes the GPS status and the current position from the tracer.
     * @return true when the display must be redrawn
     */
    public boolean updateTracerStatus(PositionTracer pTr);

    /** Takes the track data (length, duration, ...) from the tracer */
    public void updateTrackData(PositionTracer pTr);

    /**
     * Called by the tracer when something changed.
     * @param opt bit 1: status / position changed, bit 2: a point was added to the track
     */
    public void listenerUpdated(int opt, PositionTracer pTr);

    /** Sets the track shown */
    public void setCurrentTrack(TrackRecord tr);
}

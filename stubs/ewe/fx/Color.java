// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A colour from red, green and blue components (0 to 255). */
public class Color {
    public static final Color White = new Color(255, 255, 255);
    public static final Color Black = new Color(0, 0, 0);
    public static final Color DarkBlue = new Color(0, 0, 128);
    public static final Color MediumBlue = new Color(0, 0, 205);

    /** The colour of the JDK drawn with. */
    final java.awt.Color awt;

    public Color(int red, int green, int blue) {
        awt = new java.awt.Color(red, green, blue);
    }
}

// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A font: a name, a style (0 plain, 1 bold, 2 italic, 3 both) and a size in points. */
public class Font {
    /** The font of the JDK drawn with. */
    final java.awt.Font awt;

    public Font(String name, int style, int size) {
        awt = new java.awt.Font(name, style, size);
    }

    /** @return a font like this one with that style */
    public Font changeStyle(int style) {
        return new Font(awt.getName(), style, awt.getSize());
    }
}

// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** Something that can be drawn as an image (in the stand-in, always an Image). */
public interface IImage {
    int getWidth();

    int getHeight();
}

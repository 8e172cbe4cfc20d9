// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** The pixels of an image (in the stand-in, always an Image). */
public interface ImageData {
}

// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

import ewe.fx.Dimension;

/** The device the program runs on: the stand-in is a 240x320 handheld screen. */
public class Device {
    public static Dimension getScreenSize() {
        return new Dimension(240, 320);
    }
}

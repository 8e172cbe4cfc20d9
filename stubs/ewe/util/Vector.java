// Stand-in for the Ewe library: only what the project calls.
package ewe.util;

/** A growable list of objects, a java.util.Vector. */
public class Vector extends java.util.Vector<Object> {
}

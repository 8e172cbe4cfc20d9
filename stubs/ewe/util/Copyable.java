// Stand-in for the Ewe library: only what the project calls.
package ewe.util;

/** An object that can copy another one of its kind. */
public interface Copyable {
}

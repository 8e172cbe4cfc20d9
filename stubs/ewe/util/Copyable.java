// Stand-in for the Ewe library: only what the project calls.
package ewe.util;

/** An object that can copy another one of its kind. */
public interface Copyable {
    /** Copies the fields of the other object into this one. */
    void copyFrom(Object other);

    /** @return a new object with the same fields */
    Object getCopy();
}

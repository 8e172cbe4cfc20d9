// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** Conversions between numbers and text. */
public class Convert {
    public static String formatInt(int value) {
        return Integer.toString(value);
    }

    public static String formatDouble(double value) {
        return Double.toString(value);
    }

    /** @throws NumberFormatException when the text (blanks around it aside) is not an int */
    public static int parseInt(String text) {
        return Integer.parseInt(text.trim());
    }

    /** @throws NumberFormatException when the text is not a number */
    public static double parseDouble(String text) {
        return Double.parseDouble(text);
    }
}

/*
 * Checks the byte-level helpers of Converters on plain byte arrays. They split a comma-separated
 * sentence into typed slots, write zero-padded numbers into a buffer and return the end position,
 * and convert between ints and hex digits. Each case compares the exact bytes or values produced.
 */
package lanroza.gpsutils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertersTest {
    /**
     * Reads the first end bytes of b as text, so the end position that a write returns can be
     * checked directly.
     */
    private static String written(byte[] b, int end) {
        return new String(b, 0, end);
    }

    @Test
    public void parseCSVSentenceFillsSlotsInOrder() {
        byte[] b = "$XX,12.5,,31U,-7,,X*00".getBytes();
        double[] d = {9, 9};
        int[] in = {9, 9, 9, 9};
        char[] c = {'?', '?', '?', '?', '?', '?'};
        // from the first field to the last before '*'; the last letters find no field
        Converters.parseCSVSentence("VICCCICCVIC", b, 4, 18, d, in, c);
        assertEquals(12.5, d[0], 0);
        assertEquals(0, in[0]);
        assertEquals("31U", new String(c, 0, 3));
        assertEquals(-7, in[1]);
        assertEquals(0, c[3]);
        assertEquals('X', c[4]);
        assertEquals(0, d[1], 0);
        assertEquals(0, in[2]);
        assertEquals(0, c[5]);
        assertEquals(9, in[3]);
    }

    @Test(expected = NumberFormatException.class)
    public void parseCSVSentenceRefusesALetterAsNumber() {
        byte[] b = "003.1,W".getBytes();
        // The end index b.length - 1 points at 'W', so the second V reaches a letter and the parse
        // throws.
        Converters.parseCSVSentence("VV", b, 0, b.length - 1, new double[2], new int[1], new char[1]);
    }

    @Test
    public void writesZeroPaddedNeverCut() {
        byte[] b = new byte[20];
        // Width 7 with one decimal gives "-0005.5": the sign counts in the width and -5.46 is
        // rounded to -5.5.
        assertEquals(7, Converters.writeDblInBuffer(b, 0, 7, 1, -5.46));
        assertEquals("-0005.5", written(b, 7));
        // A width smaller than the number never cuts digits: width 3 still gives all of "123.46",
        // and width 2 for -123 gives "-123".
        assertEquals("123.46", written(b, Converters.writeDblInBuffer(b, 0, 3, 2, 123.456)));
        // -0.04 rounds to 0.0 and is written without a sign, padded to width 4.
        assertEquals("00.0", written(b, Converters.writeDblInBuffer(b, 0, 4, 1, -0.04)));
        assertEquals("00042", written(b, Converters.writeIntInBuffer(b, 0, 5, 42)));
        assertEquals("-123", written(b, Converters.writeIntInBuffer(b, 0, 2, -123)));
        // written at an offset
        assertEquals(5, Converters.writeIntInBuffer(b, 3, 2, 7));
        assertEquals("07", new String(b, 3, 2));
    }

    @Test
    public void hexDigitsBothWays() {
        byte[] b = new byte[6];
        Converters.intToHexBytes(0x1A3F, b, 1, 4);
        assertEquals("1A3F", new String(b, 1, 4));
        // Hex digits are read in either case, and starting at index 1 skips the 'x'; a non-hex
        // byte such as 'G' makes the result -1.
        assertEquals(0x1A3F, Converters.valByteHex("x1a3F".getBytes(), 1, 4));
        assertEquals(-1, Converters.valByteHex("4G".getBytes(), 0, 2));
    }
}

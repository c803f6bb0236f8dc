/*
 * Orders File objects by name in natural order: each name is split into alternating runs of digits
 * and non-digits, digit runs are compared by numeric size and other runs as strings, and the first
 * differing run decides. Arguments that are not both Files compare as equal.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {


    /**
     * Returns the longest run starting at index that is all digits or all non-digits, e.g. "ab12c"
     * gives "ab" at index 0 and "12" at index 2; index must be below length.
     */
    public final String nextChunk(String string, final int length, int index) {

        StringBuilder chunk = new StringBuilder();
        char c = string.charAt(index);
        chunk.append(c);
        index++;
        if (isDigit(c)) {
            while (index < length) {
                c = string.charAt(index);
                if (!isDigit(c)) {
                    break;
                }
                chunk.append(c);
                index++;
            }
        } else {
            while (index < length) {
                c = string.charAt(index);
                if (isDigit(c)) {
                    break;
                }
                chunk.append(c);
                index++;
            }
        }
        return chunk.toString();
    }

    public final boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public int compare(Object arg0, Object arg1) {

        int result = 0;

        if (arg0 instanceof File && arg1 instanceof File) {

            File f1 = (File) arg0;
            File f2 = (File) arg1;

            String s1 = f1.getName();
            String s2 = f2.getName();

            int thisMarker = 0;
            int thatMarker = 0;
            int s1Length = s1.length();
            int s2Length = s2.length();

            while (thisMarker < s1Length && thatMarker < s2Length) {
                String thisChunk = nextChunk(s1, s1Length, thisMarker);
                thisMarker += thisChunk.length();

                String thatChunk = nextChunk(s2, s2Length, thatMarker);
                thatMarker += thatChunk.length();


                // Digit runs compare by length first, then digit by digit, so "9" sorts before
                // "10" and "7" before "007"; no number is parsed, so long runs cannot overflow.
                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {
                    int thisChunkLength = thisChunk.length();
                    result = thisChunkLength - thatChunk.length();
                    if (result == 0) {
                        for (int i = 0; i < thisChunkLength; i++) {
                            result = thisChunk.charAt(i) - thatChunk.charAt(i);
                            if (result != 0) {
                                return result;
                            }
                        }
                    }

                } else {
                    // Text runs use String.compareTo, which is case-sensitive, so "B" sorts before
                    // "a".
                    result = thisChunk.compareTo(thatChunk);
                }
                if (result != 0)
                    return result;
            }

            // Every compared run was equal, so the shorter name comes first, e.g. "a1" before
            // "a1b".
            return s1Length - s2Length;


        }

        return 0;

    }

}

/*
 * Keeps three integer ids together in one shared static array.
 */
package app.ui;

public final class AttrIds {
     // attribute resource ids
     public static final int[] attrIds = {
            2130968707,
            2130968717,
            2130968842
    };
}

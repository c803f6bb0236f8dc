// Stand-in for the camera QR scanner's camera settings.
package d7;

public class f_2 {
    /** Camera id. */
    public int a;
}

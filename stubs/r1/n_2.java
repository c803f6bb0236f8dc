// Stand-in for Google Mobile Ads' reward listener.
package r1;

public interface n_2 {
    /** The user earned the reward. */
    void a();
}

// Stand-in for the camera QR scanner's scan result: wraps zxing's Result.
package c7;

import com.google.zxing.Result;

public class b_2 {
    public final Result a;

    public b_2(Result a) {
        this.a = a;
    }
}

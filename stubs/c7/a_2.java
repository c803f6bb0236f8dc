// Stand-in for the camera QR scanner's decode callback.
package c7;

import java.util.List;

import com.google.zxing.ResultPoint;

public interface a_2 {
    void a(List<ResultPoint> points);

    void b(b_2 result);
}

// Stand-in for Google Play Billing: billing flow parameters.
package m1;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

public class d_2 {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public int e;
    public ArrayList<SkuDetails> f;
    public boolean g;
}

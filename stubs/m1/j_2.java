// Stand-in for Google Play Billing: SKU details query parameters (item type and SKU ids).
package m1;

import java.util.List;

public class j_2 {
    public String a;
    public List<String> b;
}

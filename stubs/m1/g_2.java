// Stand-in for Google Play Billing: listener for a consume request.
package m1;

public interface g_2 {
    void a(e_2 result, String purchaseToken);
}

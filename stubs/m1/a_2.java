// Stand-in for Google Play Billing: the billing client's API.
package m1;

public abstract class a_2 {
    /** Queries the details of params.b's SKUs of type params.a. */
    public abstract void a(j_2 params, k_2 listener);

    /** True once the client is connected. */
    public abstract boolean b();

    /** Connects the client. */
    public abstract void c(c_2 listener);

    /** Consumes the purchase with this token. */
    public abstract void d(String purchaseToken, g_2 listener);
}

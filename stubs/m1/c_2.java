// Stand-in for Google Play Billing: listener told when the client's setup has finished.
package m1;

public interface c_2 {
    void a(e_2 result);
}

// Stand-in for Google Play Billing: a billing result (response code and debug message).
package m1;

public class e_2 {
    public int a;
    public String b = "";
}

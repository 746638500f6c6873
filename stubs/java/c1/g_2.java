// Stand-in for the ad SDK's ad size; MainGame only uses the banner size i.
package c1;

public class g_2 {
    public static final g_2 i = new g_2();

    private g_2() {
    }
}

// Stand-in for the ad SDK's interstitial load callback: a() failed, b() loaded.
package n1;

public abstract class b_2 {
    public void a(c1.l_2 error) {
    }

    public void b(a_2 ad) {
    }
}

// Stand-in for the ad SDK's full-screen content callback set on an interstitial: a() clicked,
// b() dismissed, c() failed to show, d() impression, e() showed.
package c1;

public abstract class k_2 {
    public void a() {
    }

    public void b() {
    }

    public void c(a_2 error) {
    }

    public void d() {
    }

    public void e() {
    }
}

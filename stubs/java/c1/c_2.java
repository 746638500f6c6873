// Stand-in for the ad SDK's banner listener (MainGame's BannerListener extends it); h() is
// "loaded", d() and m() are the other events MainGame overrides.
package c1;

public abstract class c_2 {
    public void d() {
    }

    public void h() {
    }

    public void m() {
    }
}

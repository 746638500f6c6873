// Stand-in for the ad SDK's initialization listener (MobileAds.a calls a() when done).
package i1;

public interface c_2 {
    void a(b_2 status);
}

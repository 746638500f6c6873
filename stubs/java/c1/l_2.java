// Stand-in for the ad SDK's load error (n1.b_2.a gets one when an interstitial fails to load).
package c1;

public class l_2 {
}

// Stand-in for the ad SDK's ad error (k_2.c gets one when a full-screen ad fails to show).
package c1;

public class a_2 {
}

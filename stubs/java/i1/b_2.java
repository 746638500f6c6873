// Stand-in for the ad SDK's initialization status, handed to i1.c_2.a; it carries nothing.
package i1;

public class b_2 {
}

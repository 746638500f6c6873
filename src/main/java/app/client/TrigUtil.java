/*
 * Static maths helpers: degree-based sine and cosine, a random float in a range, and the clockwise
 * angle of a vector from straight up.
 */
package app.client;

import java.util.Random;

public class TrigUtil {
    private static Random random= new Random();

    /**
     * Measures the angle from the up vector (0,-1), where y grows downward, using acos of the dot
     * product of the unit vectors. Vectors to the left are mirrored to 360 minus the angle. (1,0)
     * gives 90 and (-1,0) gives 270. A zero vector leaves n at (0,0), so it gives 90.
     */
    public static int vectorAngle(int dx, int dy) {
        //(0,-1) 기준 벡터와 이루는 각도 구하기
        double ang = 0;
        float uvx = 0f, uvy = -1f;
        float vlen = (float)Math.sqrt(uvx * uvx + uvy * uvy);
        if (vlen != 0) {
            uvx = uvx / vlen;
            uvy = uvy / vlen;
        }
        float nx = 0f, ny = 0f;
        vlen = (float)Math.sqrt((float)dx * dx + (float)dy * dy);
        if (vlen != 0) {
            nx = dx / vlen;
            ny = dy / vlen;
        }
        ang= Math.acos(uvx*nx + uvy*ny);
        int cw= (int)(180 * ang / 3.141);
        if (dx < 0) { //좌측 끝 방향일 때는 우측 결과로 보정
            cw= 360 - cw; //각 변환
        }
        return cw;
    }

    public static float cosDeg(int angleDegrees) {
        double angleInRadians = Math.toRadians(angleDegrees); // 각도를 라디안으로 변환
        float cosValue = (float)Math.cos(angleInRadians); // 코사인 연산
        return cosValue;
    }
    public static float sinDeg(int angleDegrees) {
        double angleInRadians = Math.toRadians(angleDegrees); // 각도를 라디안으로 변환
        float sinValue = (float)Math.sin(angleInRadians); // 사인 연산
        return sinValue;
    }

    /**
     * nextFloat is in [0,1), so the result runs from min up to but not including max.
     */
    public static float randomRange(float min,float max) {
        return (max-min)*random.nextFloat()+min;
    }
}

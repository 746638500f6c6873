/*
 * Holds one input event's position, action code and kind, defaulting to a touch with no pointer id
 * and a count of one.
 */
package app.client;

public class TouchEvent implements Cloneable {
    public enum EventType {TOUCH, KEY, ETC};
    public EventType type= EventType.TOUCH;
    public int pointerId=-1;
    public int posX;
    public int posY;
    public int action;
    public int count;

    public TouchEvent(int posX, int posY,int action) {
        this.posX = posX;
        this.posY = posY;
        this.action =action;
        this.count=1;
    }
};

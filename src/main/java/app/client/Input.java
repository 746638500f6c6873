package app.client;

/**
 * Touch state read by the scenes. Button 0 is a touch going down, 1 the current drag position,
 * 2 a touch going up, 5 a tapped sprite slot or a dialog answer in code.
 */
public class Input {
	public static class Button {
		public boolean pressed;
		public int code, x, y;
	}
	public Button[] buttons=new Button[6];
	public boolean touching;
	public Input()
	{
		for(int i=0;i<buttons.length;i++)buttons[i]=new Button();
	}
}

/**
 * A house on the mission map. countdown above 0 means it stands; once rigged it counts down each
 * turn and blows up at 1. items holds the three item ids a search finds.
 */
final class Building
{
	byte id;
	byte x, y;
	byte width, height;
	boolean isTarget;
	boolean rigged;
	byte countdown;
	byte[] items;

	public Building(int i, int bx, int by, int w, int h, String target, int a, int b, int c)
	{
		id = (byte)i;
		x = (byte)bx;
		y = (byte)by;
		width = (byte)w;
		height = (byte)h;
		isTarget = target.equals("Y");
		countdown = 3;
		items = new byte[] { (byte)a, (byte)b, (byte)c };
	}
}

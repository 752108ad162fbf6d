package net.garvavex.monoHelper;

/**
 * A rectangle on the table: its top-left corner, width and height.
 */
public class Rectangle
{
	public static final Rectangle Empty = new Rectangle(0, 0, 0, 0);

	public final int X;
	public final int Y;
	public final int Width;
	public final int Height;

	public Rectangle(int x, int y, int width, int height)
	{
		X = x;
		Y = y;
		Width = width;
		Height = height;
	}
}

package net.garvavex.monoHelper;

/**
 * A point on the table; the stacks write a drag offset into one in place.
 */
public class Point
{
	public int X;
	public int Y;

	public Point(int x, int y)
	{
		X = x;
		Y = y;
	}
}

/*
 * Ten int identifiers, all with the upper half 0x7f08 and ascending from 0x00a4 to 0x00fc, kept in
 * public static fields that any code may read or reassign.
 */
package app.res;

public abstract class DrawableIds
{
	public static int drawableA = 0x7f0800a4;
	public static int drawableB = 0x7f0800ce;
	public static int drawableC = 0x7f0800d0;
	public static int drawableD = 0x7f0800d8;
	public static int drawableE = 0x7f0800d9;
	public static int drawableF = 0x7f0800da;
	public static int drawableG = 0x7f0800e3;
	public static int drawableH = 0x7f0800e6;
	public static int drawableI = 0x7f0800ec;
	public static int drawableJ = 0x7f0800fc;
}

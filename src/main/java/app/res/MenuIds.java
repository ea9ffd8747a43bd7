/*
 * Three ascending identifiers under 0x7f0a, held in reassignable static fields.
 */
package app.res;

public abstract class MenuIds
{
	public static int menuA = 0x7f0a0002;
	public static int menuB = 0x7f0a002a;
	public static int menuC = 0x7f0a0036;
}

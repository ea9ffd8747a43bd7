/*
 * Six strictly ascending int identifiers sharing the upper half 0x7f06, kept in non-final static
 * fields.
 */
package app.res;

public abstract class BoolIds
{
	public static int boolA = 0x7f06005f;
	public static int boolB = 0x7f060374;
	public static int boolC = 0x7f06038d;
	public static int boolD = 0x7f0603a8;
	public static int boolE = 0x7f0603a9;
	public static int boolF = 0x7f0603ac;
}

/*
 * Holds int identifiers in public static fields that are not final, so they are read at run time
 * and may be reassigned. All of them have the upper half 0x7f09. The plain lower-case names occupy
 * the lowest low-16-bit range, the upper-case names the middle one, and the names ending in 0 the
 * highest. Each range ascends in declaration order and none overlap, so every value is distinct.
 */
package app.res;

public abstract class IdIds
{
	/**
	 * The upper-case run ascends from 0x0144 here to 0x01e5 at idZ, above the highest plain
	 * lower-case value, 0x013d.
	 */
	public static int idA = 0x7f090144;
	public static int idB = 0x7f090146;
	public static int idC = 0x7f090147;
	public static int idD = 0x7f090148;
	public static int idE = 0x7f090149;
	public static int idF = 0x7f09014b;
	public static int idG = 0x7f09014c;
	public static int idH = 0x7f09014d;
	public static int idI = 0x7f09014e;
	public static int idJ = 0x7f09014f;
	public static int idK = 0x7f090152;
	public static int idL = 0x7f090159;
	public static int idM = 0x7f09015b;
	public static int idN = 0x7f09015c;
	public static int idO = 0x7f09015f;
	public static int idP = 0x7f090162;
	public static int idQ = 0x7f090163;
	public static int idR = 0x7f090164;
	public static int idS = 0x7f090165;
	public static int idT = 0x7f090166;
	public static int idU = 0x7f090167;
	public static int idV = 0x7f090168;
	public static int idW = 0x7f090169;
	public static int idX = 0x7f09016b;
	public static int idY = 0x7f0901ce;
	public static int idZ = 0x7f0901e5;
	/**
	 * The plain lower-case run starts at 0x0084 and ends at 0x013d.
	 */
	public static int idLowerA = 0x7f090084;
	/**
	 * The names ending in 0 start at 0x01e6, one past idZ, and end at 0x0239, the largest value in
	 * the class.
	 */
	public static int idLowerA0 = 0x7f0901e6;
	public static int idLowerB = 0x7f09008f;
	public static int idLowerB0 = 0x7f09021a;
	public static int idLowerC = 0x7f090091;
	public static int idLowerC0 = 0x7f09021b;
	public static int idLowerD = 0x7f09009a;
	public static int idLowerD0 = 0x7f09021d;
	public static int idLowerE = 0x7f0900b3;
	public static int idLowerE0 = 0x7f09021e;
	public static int idLowerF = 0x7f0900b4;
	public static int idLowerF0 = 0x7f09021f;
	public static int idLowerG = 0x7f0900f5;
	public static int idLowerG0 = 0x7f090220;
	public static int idLowerH = 0x7f0900ff;
	public static int idLowerH0 = 0x7f090221;
	public static int idLowerI = 0x7f090110;
	public static int idLowerI0 = 0x7f090222;
	public static int idLowerJ = 0x7f09012c;
	public static int idLowerJ0 = 0x7f090239;
	/**
	 * idLowerK through idLowerV are twelve consecutive values, 0x012d to 0x0138. idLowerW then
	 * skips to 0x013a.
	 */
	public static int idLowerK = 0x7f09012d;
	public static int idLowerL = 0x7f09012e;
	public static int idLowerM = 0x7f09012f;
	public static int idLowerN = 0x7f090130;
	public static int idLowerO = 0x7f090131;
	public static int idLowerP = 0x7f090132;
	public static int idLowerQ = 0x7f090133;
	public static int idLowerR = 0x7f090134;
	public static int idLowerS = 0x7f090135;
	public static int idLowerT = 0x7f090136;
	public static int idLowerU = 0x7f090137;
	public static int idLowerV = 0x7f090138;
	public static int idLowerW = 0x7f09013a;
	public static int idLowerX = 0x7f09013b;
	public static int idLowerY = 0x7f09013c;
	public static int idLowerZ = 0x7f09013d;
}

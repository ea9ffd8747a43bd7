/*
 * Holds int identifiers with the upper half 0x7f11 in public static fields that are not final. Any
 * reader sees the value current at that moment, and the fields cannot serve as switch case labels.
 * The lower-case names fill the low-16-bit range 0x0024 to 0x00cb. The upper-case names follow
 * directly from 0x00cc, so the two runs meet without overlapping and every value is distinct.
 */
package app.res;

public abstract class StyleIds
{
	/**
	 * The upper-case names stop at styleY with no styleZ. They ascend from 0x00cc here to 0x010b,
	 * and styleE through styleI form the consecutive values 0x00d2 to 0x00d6.
	 */
	public static int styleA = 0x7f1100cc;
	public static int styleB = 0x7f1100cf;
	public static int styleC = 0x7f1100d0;
	public static int styleD = 0x7f1100d1;
	public static int styleE = 0x7f1100d2;
	public static int styleF = 0x7f1100d3;
	public static int styleG = 0x7f1100d4;
	public static int styleH = 0x7f1100d5;
	public static int styleI = 0x7f1100d6;
	public static int styleJ = 0x7f1100d8;
	public static int styleK = 0x7f1100d9;
	public static int styleL = 0x7f1100da;
	public static int styleM = 0x7f1100e1;
	public static int styleN = 0x7f1100e5;
	public static int styleO = 0x7f1100e6;
	public static int styleP = 0x7f1100e7;
	public static int styleQ = 0x7f1100e8;
	public static int styleR = 0x7f1100e9;
	public static int styleS = 0x7f1100ea;
	public static int styleT = 0x7f1100eb;
	public static int styleU = 0x7f1100ec;
	public static int styleV = 0x7f1100ed;
	public static int styleW = 0x7f1100ee;
	public static int styleX = 0x7f1100fb;
	public static int styleY = 0x7f11010b;
	/**
	 * Unlike several other classes, this one has no lower-case names ending in 0. The plain
	 * lower-case run ascends from 0x0024 here.
	 */
	public static int styleLowerA = 0x7f110024;
	public static int styleLowerB = 0x7f11004c;
	public static int styleLowerC = 0x7f11004d;
	public static int styleLowerD = 0x7f11004e;
	public static int styleLowerE = 0x7f11004f;
	public static int styleLowerF = 0x7f110067;
	public static int styleLowerG = 0x7f11006b;
	public static int styleLowerH = 0x7f11008b;
	public static int styleLowerI = 0x7f11008d;
	public static int styleLowerJ = 0x7f1100a0;
	public static int styleLowerK = 0x7f1100a1;
	public static int styleLowerL = 0x7f1100a2;
	public static int styleLowerM = 0x7f1100a3;
	public static int styleLowerN = 0x7f1100a4;
	public static int styleLowerO = 0x7f1100ae;
	public static int styleLowerP = 0x7f1100af;
	public static int styleLowerQ = 0x7f1100b0;
	public static int styleLowerR = 0x7f1100b3;
	public static int styleLowerS = 0x7f1100b7;
	public static int styleLowerT = 0x7f1100c2;
	public static int styleLowerU = 0x7f1100c3;
	public static int styleLowerV = 0x7f1100c4;
	public static int styleLowerW = 0x7f1100c5;
	public static int styleLowerX = 0x7f1100c6;
	public static int styleLowerY = 0x7f1100c7;
	/**
	 * At 0x00cb this is the largest lower-case value, one below styleA at 0x00cc.
	 */
	public static int styleLowerZ = 0x7f1100cb;
}

/*
 * Holds a table of int identifiers that other code reads by class name, one per public static
 * field. Every value here has the upper half 0x7f04, so only the low 16 bits tell entries apart,
 * and no two fields share a value. The fields are not final, so they are not compile-time
 * constants. Each read fetches the current value at run time, a switch cannot use them as case
 * labels, and any code may reassign one for all later readers.
 */
package app.res;

/**
 * Abstract with only static members, so it cannot be instantiated directly and acts purely as a
 * namespace.
 */
public abstract class AttrIds
{
	/**
	 * The upper-case names ascend in declaration order, from 0x034b here to 0x047e at attrZ.
	 */
	public static int attrA = 0x7f04034b;
	public static int attrB = 0x7f04034e;
	public static int attrC = 0x7f040358;
	public static int attrD = 0x7f04035f;
	public static int attrE = 0x7f040360;
	public static int attrF = 0x7f040361;
	public static int attrG = 0x7f040376;
	public static int attrH = 0x7f040384;
	public static int attrI = 0x7f040388;
	public static int attrJ = 0x7f04038a;
	public static int attrK = 0x7f04038c;
	public static int attrL = 0x7f04038d;
	public static int attrM = 0x7f04038e;
	public static int attrN = 0x7f040393;
	public static int attrO = 0x7f040394;
	public static int attrP = 0x7f040396;
	public static int attrQ = 0x7f040397;
	public static int attrR = 0x7f04039a;
	public static int attrS = 0x7f0403aa;
	public static int attrT = 0x7f0403bb;
	public static int attrU = 0x7f040435;
	public static int attrV = 0x7f040440;
	public static int attrW = 0x7f040463;
	public static int attrX = 0x7f04047b;
	public static int attrY = 0x7f04047c;
	public static int attrZ = 0x7f04047e;
	/**
	 * The lower-case fields interleave two ascending runs. The plain names span 0x003a to 0x0344,
	 * all below attrA. The names ending in 0 span 0x047f to 0x058a, all above attrZ (0x047e).
	 */
	public static int attrLowerA = 0x7f04003a;
	public static int attrLowerA0 = 0x7f04047f;
	public static int attrLowerB = 0x7f040062;
	public static int attrLowerB0 = 0x7f040480;
	public static int attrLowerC = 0x7f040086;
	public static int attrLowerC0 = 0x7f040481;
	public static int attrLowerD = 0x7f040089;
	public static int attrLowerD0 = 0x7f0404e5;
	public static int attrLowerE = 0x7f0400df;
	public static int attrLowerE0 = 0x7f040507;
	public static int attrLowerF = 0x7f040116;
	public static int attrLowerF0 = 0x7f04058a;
	public static int attrLowerG = 0x7f04011e;
	public static int attrLowerH = 0x7f040121;
	public static int attrLowerI = 0x7f040123;
	public static int attrLowerJ = 0x7f040131;
	public static int attrLowerK = 0x7f040133;
	public static int attrLowerL = 0x7f040134;
	public static int attrLowerM = 0x7f040138;
	public static int attrLowerN = 0x7f04013a;
	public static int attrLowerO = 0x7f04017b;
	public static int attrLowerP = 0x7f0401ca;
	public static int attrLowerQ = 0x7f0401cb;
	public static int attrLowerR = 0x7f0401cc;
	public static int attrLowerS = 0x7f040293;
	public static int attrLowerT = 0x7f040294;
	public static int attrLowerU = 0x7f0402a4;
	public static int attrLowerV = 0x7f040334;
	public static int attrLowerW = 0x7f040335;
	public static int attrLowerX = 0x7f040339;
	public static int attrLowerY = 0x7f040343;
	public static int attrLowerZ = 0x7f040344;
}

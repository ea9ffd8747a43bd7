/*
 * Holds int identifiers in public, non-final static fields, all with the upper half 0x7f07.
 * Because nothing is final, each read is resolved at run time and any code may overwrite a value.
 * The low 16 bits fall into three ranges that do not overlap, so no two fields are equal. The
 * plain lower-case names sit lowest, the upper-case names come next, and the lower-case names
 * ending in 0 sit highest.
 */
package app.res;

public abstract class DimenIds
{
	/**
	 * The upper-case run ascends from 0x01c9 here to 0x035e at dimenZ, well above the highest
	 * plain lower-case value, 0x00fb.
	 */
	public static int dimenA = 0x7f0701c9;
	public static int dimenB = 0x7f07027f;
	public static int dimenC = 0x7f070286;
	public static int dimenD = 0x7f070289;
	public static int dimenE = 0x7f07030f;
	public static int dimenF = 0x7f070310;
	public static int dimenG = 0x7f070311;
	public static int dimenH = 0x7f070317;
	public static int dimenI = 0x7f07031a;
	public static int dimenJ = 0x7f07031f;
	public static int dimenK = 0x7f070320;
	/**
	 * dimenL through dimenS take eight consecutive values, 0x0321 to 0x0328, each one more than
	 * the last.
	 */
	public static int dimenL = 0x7f070321;
	public static int dimenM = 0x7f070322;
	public static int dimenN = 0x7f070323;
	public static int dimenO = 0x7f070324;
	public static int dimenP = 0x7f070325;
	public static int dimenQ = 0x7f070326;
	public static int dimenR = 0x7f070327;
	public static int dimenS = 0x7f070328;
	public static int dimenT = 0x7f07032d;
	public static int dimenU = 0x7f07032e;
	public static int dimenV = 0x7f070334;
	public static int dimenW = 0x7f070335;
	public static int dimenX = 0x7f070337;
	public static int dimenY = 0x7f07035d;
	public static int dimenZ = 0x7f07035e;
	/**
	 * The plain lower-case names ascend from 0x0061 to 0x00fb. The first five, 0x0061 to 0x0065,
	 * are consecutive.
	 */
	public static int dimenLowerA = 0x7f070061;
	/**
	 * The names ending in 0 ascend from 0x0360, just above dimenZ at 0x035e, to 0x03e9 at
	 * dimenLowerT0, the largest value in the class. Only the letters A to T have such a twin.
	 */
	public static int dimenLowerA0 = 0x7f070360;
	public static int dimenLowerB = 0x7f070062;
	public static int dimenLowerB0 = 0x7f070364;
	public static int dimenLowerC = 0x7f070063;
	public static int dimenLowerC0 = 0x7f070365;
	public static int dimenLowerD = 0x7f070064;
	public static int dimenLowerD0 = 0x7f070366;
	public static int dimenLowerE = 0x7f070065;
	public static int dimenLowerE0 = 0x7f070372;
	public static int dimenLowerF = 0x7f07006a;
	public static int dimenLowerF0 = 0x7f070373;
	public static int dimenLowerG = 0x7f07006b;
	public static int dimenLowerG0 = 0x7f070374;
	public static int dimenLowerH = 0x7f07006d;
	public static int dimenLowerH0 = 0x7f070375;
	public static int dimenLowerI = 0x7f07006f;
	public static int dimenLowerI0 = 0x7f070376;
	public static int dimenLowerJ = 0x7f070072;
	public static int dimenLowerJ0 = 0x7f07038b;
	public static int dimenLowerK = 0x7f07007c;
	public static int dimenLowerK0 = 0x7f07038d;
	public static int dimenLowerL = 0x7f07008b;
	public static int dimenLowerL0 = 0x7f0703aa;
	public static int dimenLowerM = 0x7f07008c;
	public static int dimenLowerM0 = 0x7f0703ab;
	public static int dimenLowerN = 0x7f070092;
	public static int dimenLowerN0 = 0x7f0703ac;
	public static int dimenLowerO = 0x7f0700b4;
	public static int dimenLowerO0 = 0x7f0703cc;
	public static int dimenLowerP = 0x7f0700b5;
	public static int dimenLowerP0 = 0x7f0703d9;
	public static int dimenLowerQ = 0x7f0700b8;
	public static int dimenLowerQ0 = 0x7f0703e6;
	public static int dimenLowerR = 0x7f0700b9;
	public static int dimenLowerR0 = 0x7f0703e7;
	public static int dimenLowerS = 0x7f0700ba;
	public static int dimenLowerS0 = 0x7f0703e8;
	public static int dimenLowerT = 0x7f0700bd;
	public static int dimenLowerT0 = 0x7f0703e9;
	public static int dimenLowerU = 0x7f0700c1;
	public static int dimenLowerV = 0x7f0700c3;
	public static int dimenLowerW = 0x7f0700f6;
	public static int dimenLowerX = 0x7f0700f8;
	public static int dimenLowerY = 0x7f0700fa;
	public static int dimenLowerZ = 0x7f0700fb;
}

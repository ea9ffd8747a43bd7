/*
 * Twenty-six int identifiers with the upper half 0x7f12, strictly ascending from 0x0143 to 0x04ec
 * in declaration order. They are public and non-final, so each read takes the current value.
 */
package app.res;

public abstract class StringIds
{
	public static int stringA = 0x7f120143;
	public static int stringB = 0x7f120193;
	public static int stringC = 0x7f12024e;
	public static int stringD = 0x7f12028d;
	public static int stringE = 0x7f120295;
	public static int stringF = 0x7f1202a3;
	/**
	 * stringG through stringI take three consecutive values, 0x03a0 to 0x03a2, the longest
	 * unbroken run here.
	 */
	public static int stringG = 0x7f1203a0;
	public static int stringH = 0x7f1203a1;
	public static int stringI = 0x7f1203a2;
	public static int stringJ = 0x7f1203a9;
	public static int stringK = 0x7f1203aa;
	public static int stringL = 0x7f12041c;
	public static int stringM = 0x7f120451;
	public static int stringN = 0x7f12047f;
	public static int stringO = 0x7f120480;
	public static int stringP = 0x7f120488;
	public static int stringQ = 0x7f120496;
	public static int stringR = 0x7f1204a0;
	public static int stringS = 0x7f1204a1;
	public static int stringT = 0x7f1204a4;
	public static int stringU = 0x7f1204a8;
	public static int stringV = 0x7f1204a9;
	public static int stringW = 0x7f1204c1;
	public static int stringX = 0x7f1204e2;
	public static int stringY = 0x7f1204e4;
	public static int stringZ = 0x7f1204ec;
}

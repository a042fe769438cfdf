/*
 * Translates a Zebra scanner's symbology parameter number into the program's common symbol id. The
 * private ParamNum table holds the Zebra numbers, and getNewSymbolId switches on them to pick the
 * matching id. It returns -1 and logs the input when no id matches. The class keeps no state
 * besides a log tag, so callers share one lazily built instance from getInstance().
 */
package com.rscja.barcode.symbol;

import internal.common.util.log.LogFormatter;

/**
 * The only instance field is TAG, so the single instance serves every caller and returns the same
 * result for the same input regardless of call order.
 */
public class ZebraBarcodeSymbol implements  IBarcodeSymbol{
	/**
	 * Passed as the tag to LogFormatter.logValue when a conversion fails, so failed lookups can be
	 * found under this name in the log.
	 */
	String TAG = "MotoBarcode";
	/** Zebra symbology parameter numbers. */
	private static class ParamNum {
        /**
         * These are short constants, but getNewSymbolId takes an int, so each label widens to int
         * in the switch; every value must stay distinct, because two case labels with the same
         * value will not compile.
         */
        public static final short CODE_39 = 0x0001;
        public static final short CODABAR = 0x0002;
        public static final short CODE_128 = 0x0003;
        public static final short DISCRETE_2_OF_5 = 0x0004;
        public static final short IATA = 0x0005;
        public static final short INTERLEAVED_2_OF_5 = 0x0006;
        public static final short CODE_93 = 0x0007;
        public static final short UPC_A = 0x0008;
        public static final short UPC_E0 = 0x0009;
        public static final short EAN_8 = 0x000A;
        public static final short EAN_13 = 0x000B;
        public static final short CODE_11 = 0x000C;
        public static final short CODE_49 = 0x000D;
        public static final short MSI = 0x000E;
        public static final short EAN_128 = 0x000F;
        public static final short UPC_E1 = 0x0010;
        public static final short PDF_417 = 0x0011;
        public static final short CODE_16K = 0x0012;
        public static final short CODE_39_FULL_ASCII = 0x0013;
        public static final short UPC_D = 0x0014;
        public static final short CODE_39_TRIOPTIC = 0x0015;
        public static final short BOOKLAND = 0x0016;
        public static final short COUPON_CODE = 0x0017;
        public static final short NW_7 = 0x0018;
        public static final short ISBT_128 = 0x0019;
        public static final short MICRO_PDF = 0x001A;
        public static final short DATAMATRIX = 0x001B;
        public static final short QR_CODE = 0x001C;
        public static final short Micro_PDF_CCA = 0x001D;
        public static final short PostNet_US = 0x001E;
        public static final short Planet_Code = 0x001F;
        public static final short Code_32 = 0x0020;
        public static final short ISBT_128_Con = 0x0021;
        public static final short Japan_Postal = 0x0022;
        public static final short Australian_Postal = 0x0023;
        public static final short Dutch_Postal = 0x0024;
        public static final short MaxiCode = 0x0025;
        public static final short Canadian_Postal = 0x0026;
        public static final short UK_Postal = 0x0027;
        public static final short Macro_PDF = 0x0028;
        public static final short Macro_QR = 0x0029;
        public static final short Micro_QR = 0x002C;	
        /**
         * The extra zero digit does not change the value: 0x0002D is 0x2D, which is 45.
         */
        public static final short Aztec = 0x0002D;
        public static final short Aztec_Rune = 0x002E;
        public static final short GS1_DataBar_14 = 0x0030;
        public static final short GS1_DataBar_Limited = 0x0031;
        public static final short GS1_DataBar_Expanded = 0x0032;
        public static final short USPS_4CB = 0x0034;
        public static final short UPU_4State = 0x0035;
        public static final short ISSN = 0x0036;
        public static final short Scanlet = 0x0037;
        public static final short CueCode = 0x0038;
        public static final short Matrix_2_of_5 = 0x0039;
        public static final short UPC_A_2_Supplemental = 0x0048;
        public static final short UPC_E0_2_Supplemental = 0x0049;
        public static final short EAN_8_2_Supplemental = 0x004A;
        public static final short EAN_13_2_Supplemental = 0x004B;
        public static final short UPC_E1_2_Supplemental = 0x0050;
        public static final short CCA_EAN_128 = 0x0051;
        public static final short CCA_EAN_13 = 0x0052;
        public static final short CCA_EAN_8 = 0x0053;
        public static final short CCA_GS1_DataBar_Expanded = 0x0054;
        public static final short CCA_GS1_DataBar_Limited = 0x0055;
        public static final short CCA_GS1_DataBar_14 = 0x0056;
        public static final short CCA_UPC_A = 0x0057;
        public static final short CCA_UPC_E = 0x0058;
        public static final short CCC_EAN_128 = 0x0059;
        public static final short TLC_39 = 0x005A;
        public static final short CCB_EAN_128 = 0x0061;
        public static final short CCB_EAN_13 = 0x0062;
        public static final short CCB_EAN_8 = 0x0063;
        public static final short CCB_GS1_DataBar_Expanded = 0x0064;
        public static final short CCB_GS1_DataBar_Limited = 0x0065;
        public static final short CCB_GS1_DataBar_14 = 0x0066;
        public static final short CCB_UPC_A = 0x0067;
        public static final short CCB_UPC_E = 0x0068;
        public static final short Signature_Capture = 0x0069;
        public static final short Chinese_2_of_5 = 0x0072;
        public static final short Korean_3_of_5 = 0x0073;
        /**
         * The casts keep the value unchanged, since 0x0088 (136) through 0x00B7 (183) all fit in a
         * short.
         */
        public static final short UPC_A_5_supplemental = (short)0x0088;
        public static final short UPC_E0_5_supplemental = (short)0x0089;
        public static final short EAN_8_5_supplemental = (short)0x008A;
        public static final short EAN_13_5_supplemental = (short)0x008B;
        public static final short UPC_E1_5_Supplemental = (short)0x0090;
        public static final short Macro_Micro_PDF = (short)0x009A;
        public static final short GS1_Databar_Coupon = (short)0x00B4;
        public static final short Han_Xin = (short)0x00B7;
        /**
         * Written in decimal, unlike the hex numbers above, so its value is 10001 and not 0x10001.
         */
        public static final short GS1_DATAMATRIX = (short)10001;
	}
	
	/** The single instance. */
	private static ZebraBarcodeSymbol single = null;

	/**
	 * Instantiates a new zebra barcode symbol.
	 */
	private ZebraBarcodeSymbol() {
	}

	/**
	 * 单例类，多线程访问对次类相同的参数设置是线程安全的
	 * 
	 * @return ZebraBarcodeSymbol
	 */
	public static synchronized ZebraBarcodeSymbol getInstance() {
		// getInstance is static synchronized, so the thread already holds the
		// ZebraBarcodeSymbol.class monitor here; the inner block re-enters that same monitor, and
		// the second null check sees the same state as the first.
		if (single == null) {
			synchronized (ZebraBarcodeSymbol.class) {
				if (single == null) {
					// The private constructor makes this the only place an instance is made; later
					// calls take the early return with the stored object.
					single = new ZebraBarcodeSymbol();
				}
			}
		}
		return single;
	}
	

	/*
	 * Converts a Zebra symbology parameter number into the common symbol id.
	 * Returns -1 when the symbology has no mapping.
	 */
	@Override
	public int getNewSymbolId(int symbolId) {
		// -1 is the not-found value; any input that no case below assigns keeps it, including the
		// listed unmapped symbologies and any number the table does not define.
		int nsymbolId = -1;
		switch (symbolId) {
		case ParamNum.CODE_39:
			// Example trace: input 0x0001 (CODE_39) matches here, sets 4 and breaks, skips the
			// failure log, and returns 4.
			nsymbolId = 4;
			break;
		case ParamNum.CODABAR:
			nsymbolId = 1;
			break;
		case ParamNum.CODE_128:
			nsymbolId = 3;
			break;
		case ParamNum.DISCRETE_2_OF_5:
			nsymbolId = 44;
			break;
		case ParamNum.IATA:
			nsymbolId = 17;
			break;
		case ParamNum.INTERLEAVED_2_OF_5:
			nsymbolId = 45;
			break;
		case ParamNum.CODE_93:
			nsymbolId = 5;
			break;
		case ParamNum.UPC_A:
			nsymbolId = 12;
			break;
		case ParamNum.UPC_E0:
			nsymbolId = 13;
			break;
		case ParamNum.EAN_8:
			nsymbolId = 6;
			break;
		case ParamNum.EAN_13:
			nsymbolId = 7;
			break;
		case ParamNum.CODE_11:
			nsymbolId = 2;
			break;
		case ParamNum.CODE_49:
			nsymbolId = 36;
			break;
		case ParamNum.MSI:
			nsymbolId = 23;
			break;
		case ParamNum.EAN_128:
			nsymbolId = 46;
			break;
		case ParamNum.UPC_E1:
			nsymbolId = 47;
			break;
		case ParamNum.PDF_417:
			nsymbolId = 11;
			break;
		case ParamNum.CODE_16K:
			nsymbolId = 48;
			break;
		case ParamNum.UPC_D:
			nsymbolId = 49;
			break;
		case ParamNum.CODE_39_TRIOPTIC:
			nsymbolId = 50;
			break;
		case ParamNum.MICRO_PDF:
			nsymbolId = 10;
			break;
		case ParamNum.DATAMATRIX:
			nsymbolId = 43;
			break;
		case ParamNum.QR_CODE:
			nsymbolId = 25;
			break;
		case ParamNum.Planet_Code:
			nsymbolId = 20;
			break;
		case ParamNum.Code_32:
			nsymbolId = 28;
			break;
		case ParamNum.MaxiCode:
			nsymbolId = 9;
			break;
		case ParamNum.Aztec:
			nsymbolId = 0;
			break;
		case ParamNum.GS1_DataBar_Expanded:
			nsymbolId = 40;
			break;
		case ParamNum.USPS_4CB:
			nsymbolId = 32;
			break;
		case ParamNum.Matrix_2_of_5:
			nsymbolId = 27;
			break;
		// Two different Zebra numbers give the same result, 24, so a common id cannot always be
		// turned back into one Zebra number.
		case ParamNum.TLC_39:
		case ParamNum.GS1_DATAMATRIX:
			nsymbolId = 24;
			break;
		// Only the limited DataBar composite with CCB maps; CCA_GS1_DataBar_Limited and plain
		// GS1_DataBar_Limited still return -1, as the labels below show.
		case ParamNum.CCB_GS1_DataBar_Limited:
			nsymbolId = 39;
			break;
		case ParamNum.Han_Xin:
			nsymbolId = 30;
			break;
		// Symbologies without a mapping
		case ParamNum.CODE_39_FULL_ASCII:
		case ParamNum.BOOKLAND:
		case ParamNum.COUPON_CODE:
		case ParamNum.NW_7:
		case ParamNum.ISBT_128:
		case ParamNum.Micro_PDF_CCA:
		case ParamNum.PostNet_US:
		case ParamNum.ISBT_128_Con:
		case ParamNum.Japan_Postal:
		case ParamNum.Australian_Postal:
		case ParamNum.Dutch_Postal:
		case ParamNum.Canadian_Postal:
		case ParamNum.UK_Postal:
		case ParamNum.Macro_PDF:
		case ParamNum.Macro_QR:
		case ParamNum.Micro_QR:
		case ParamNum.Aztec_Rune:
		case ParamNum.GS1_DataBar_14:
		case ParamNum.GS1_DataBar_Limited:
		case ParamNum.UPU_4State:
		case ParamNum.ISSN:
		case ParamNum.Scanlet:
		case ParamNum.CueCode:
		case ParamNum.UPC_A_2_Supplemental:
		case ParamNum.UPC_E0_2_Supplemental:
		case ParamNum.EAN_8_2_Supplemental:
		case ParamNum.EAN_13_2_Supplemental:
		case ParamNum.UPC_E1_2_Supplemental:
		case ParamNum.CCA_EAN_128:
		case ParamNum.CCA_EAN_13:
		case ParamNum.CCA_EAN_8:
		case ParamNum.CCA_GS1_DataBar_Expanded:
		case ParamNum.CCA_GS1_DataBar_Limited:
		case ParamNum.CCA_GS1_DataBar_14:
		case ParamNum.CCA_UPC_A:
		case ParamNum.CCA_UPC_E:
		case ParamNum.CCC_EAN_128:
		case ParamNum.CCB_EAN_13:
		case ParamNum.CCB_EAN_8:
		case ParamNum.CCB_GS1_DataBar_Expanded:
		case ParamNum.CCB_GS1_DataBar_14:
		case ParamNum.CCB_UPC_A:
		case ParamNum.CCB_UPC_E:
		case ParamNum.Signature_Capture:
		case ParamNum.Chinese_2_of_5:
		case ParamNum.Korean_3_of_5:
		case ParamNum.UPC_A_5_supplemental:
		case ParamNum.UPC_E0_5_supplemental:
		case ParamNum.EAN_8_5_supplemental:
		case ParamNum.EAN_13_5_supplemental:
		default:
			break;
		}
		// The log fires only when nothing was assigned. For example, input 0x0013
		// (CODE_39_FULL_ASCII) logs its original number 19 under TAG and returns -1. An input of 0
		// matches no constant, so it also logs and returns -1.
		if (nsymbolId == -1) {
			LogFormatter.logValue("获取转换id失败,原始symbolId=", symbolId, TAG);
		}
		// Callers get -1 for every unsupported symbology and must check for it. A valid mapping
		// can be 0 (Aztec), so zero does not mean failure.
		return nsymbolId;
	}
}

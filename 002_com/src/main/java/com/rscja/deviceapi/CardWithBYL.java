/*
 * Drives a transit card payment terminal that pairs an ISO 14443A reader with a PSAM module, both
 * held by one lazily created singleton. Callers run init() before card work and free() afterwards.
 * getBalance, Consume and getPsamCardID each call a DeviceAPI method that returns a status byte at
 * offset 0 followed by fixed-offset fields, which are sliced and turned into hex or yuan strings.
 * Consume also builds a printable card number with a check digit, and on a failure status it
 * returns one message from getMessage.
 */
package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CardWithBYL extends Device {

	private static final String TAG = "CardWithBYL";
	/**
	 * Reader and PSAM handles come from their own shared instances and are set when the singleton
	 * is built.
	 */
	public RFIDWithISO14443A mRFID = RFIDWithISO14443A.getInstance_2();
	private PSAM mPSAM = PSAM.getInstance();

	private CardWithBYL() throws ConfigurationException {
	}

	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	private static CardWithBYL single = null;

	/**
	 * Double-checked creation inside a static method that is already synchronized; the first call
	 * builds the instance and later calls return the same one.
	 */
	public synchronized static CardWithBYL getInstance() throws ConfigurationException {
		if (single == null) {

			synchronized (CardWithBYL.class) {
				if (single == null) {
					single = new CardWithBYL();
				}
			}

		}
		return single;
	}

	public synchronized boolean init() {
		// PSAM is initialized only if the reader came up, so a reader failure returns false
		// without touching PSAM.
		boolean result = mRFID.init();
		if (result) {
			result = mPSAM.init();
		}
		return result;
	}

	public synchronized boolean free() {
		boolean result = mRFID.free();
		// Both modules are freed either way; the returned value is the PSAM outcome alone, because
		// the reader result is overwritten.
		result = mPSAM.free();
		return result;
	}

	/* 返回参数一：String[0]：卡余额（元）
	 * 返回参数二：String[1]：时间字段（十六进制）
	 * 返回参数三：String[2]：时间字段（十六进制）
	 */
	public String[] getBalance() {

		byte[] result = getDeviceAPI().CardBalance();
		if (result == null || result.length == 0) {
			return null;
		}
		if (result[0] != 0) {
			// 失败
			Log.e(TAG, "init() err:" + result[0]);
			return null;
		}

		int len = result[1];
		// The balance is four bytes at offsets 2..5 in cents: 1234 gives t = 12.34 and arr[0]
		// "12.34", and 5 gives "0.05" because the pattern keeps a leading zero and two decimals.
		byte[] data = Arrays.copyOfRange(result, 2, 6);
		byte[] time = Arrays.copyOfRange(result, 6, 10);
		byte[] totime = Arrays.copyOfRange(result, 10, 14);
		String[] arr = new String[3];
		long value = StringUtility.byteArrayTolong(data);
		DecimalFormat fnum = new DecimalFormat("##0.00");

		float t = value / 100f;
		arr[0] = fnum.format(t);
		arr[1] = StringUtility.bytes2HexString(time, time.length);
		arr[2] = StringUtility.bytes2HexString(totime, totime.length);

		return arr;
	}

	/* 返回参数：
	 * String[0]:  扣款日期时间(长度7Byte)
	 * String[1]:  POS交易流水号(长度6Byte)
	 * String[2]:  PSAM卡号(长度4Byte)
	 * String[3]:  卡应用序列号(长度8Byte)
	 * String[4]:  cpu字段(长度2Byte)
	 * String[5]:  城市代码(长度2Byte)
	 * String[6]:  原有余额（单位为人民币元）
	 * String[7]:  交易金额（单位为人民币元）
	 * String[8]:  交易类型(长度1Byte)
	 * String[9]:  交易验证码(TAC)（长度4Byte）
	 * String[10]: 行业字段（长度2Byte）
	 * String[11]: 卡标志（长度1Byte）
	 * String[12]: 有效日期(长度8Byte)
	 * String[13]: 芯片型号(长度1Byte)
	 * String[14]: 交易标志(长度1Byte)
	 * String[15]: 卡片版本号（长度1Byte）
	 * String[16]: "U" + 校验码 + 卡号
	 * 失败时只返回一个元素：错误信息
	 */
	public String[] Consume(float money) {
		// Local time as 14 digits, from year through second.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String str = format.format(date);
		// Amount in cents, rounded: 1.50 becomes 150, sent as eight hex digits
		// "00000096".
		int temp = Math.round(money * 100f);
		String moneystr = String.format("%08x", temp);
		byte[] bTime = new byte[8];
		for (int i = 0; i < 8; i++) {
			bTime[i] = Byte.parseByte(str.substring(i, i + 1));
		}
		// Sends the 14-character timestamp through hexString2Bytes and the eight hex digits of the
		// amount as chars.
		byte[] result = getDeviceAPI().CardConsume(StringUtility.hexString2Bytes(str),
				StringUtility.hexString2Chars(moneystr));
		if (result == null || result.length == 0) {
			return null;
		}
		if (result[0] != 0) {
			// 失败
			// The status byte carries the low 8 bits of the code: -211..-214 arrive as 45..42.
			return new String[] { getMessage(result[0] > 0 ? result[0] - 256 : result[0]) };
		} else {
			// On success the fields run back to back from offset 2 to offset 57.
			// Arrays.copyOfRange fills a slice with zeros where it runs past the end, but throws
			// if a slice starts past the end.
			byte[] time = Arrays.copyOfRange(result, 2, 9);
			byte[] pos = Arrays.copyOfRange(result, 9, 15);
			byte[] psam = Arrays.copyOfRange(result, 15, 19);
			byte[] card = Arrays.copyOfRange(result, 19, 27);
			// Only the low four bytes of the eight-byte application serial feed the printed card
			// number.
			byte[] id = Arrays.copyOfRange(card, card.length - 4, card.length);
			final int[] ids = reverse(Long.parseLong(StringUtility.bytes2HexString(id), 16) + ""); // 卡号低四字节转十进制后按两位倒序
			// Example: id bytes 00 01 E2 40 give 123456, which is padded to 0000123456 and
			// reversed by pairs to 56 34 12 00 00, so strID is "5634120000".
			String strID = "";
			for (int i = 0; i < ids.length; i++)
				strID += String.format("%02d", ids[i]);
			byte[] cpu = Arrays.copyOfRange(result, 27, 29);
			byte[] city = Arrays.copyOfRange(result, 29, 31);
			byte[] old = Arrays.copyOfRange(result, 31, 35);
			byte[] consume = Arrays.copyOfRange(result, 35, 39);
			byte[] type = Arrays.copyOfRange(result, 39, 40);
			byte[] tac = Arrays.copyOfRange(result, 40, 44);
			byte[] hy = Arrays.copyOfRange(result, 44, 46);
			byte[] cardflag = Arrays.copyOfRange(result, 46, 47);
			byte[] valid_date = Arrays.copyOfRange(result, 47, 55);
			byte[] chiptype = Arrays.copyOfRange(result, 55, 56);
			byte[] dealflag = Arrays.copyOfRange(result, 56, 57);
			byte[] cardversion = Arrays.copyOfRange(result, 57, 58);

			// Amounts are cents divided by 100 as float text, so 150 becomes "1.5", unlike the
			// two-decimal format in getBalance. The last entry is U, the check digit, then strID,
			// e.g. "U65634120000".
			String[] arrString = new String[] { StringUtility.bytes2HexString(time, time.length),
					StringUtility.bytes2HexString(pos),
					StringUtility.bytes2HexString(psam),
					StringUtility.bytes2HexString(card),
					StringUtility.bytes2HexString(cpu),
					StringUtility.bytes2HexString(city),
					StringUtility.byteArrayTolong(old) / 100f + "",
					StringUtility.byteArrayTolong(consume) / 100f + "",
					StringUtility.bytes2HexString(type),
					StringUtility.bytes2HexString(tac),
					StringUtility.bytes2HexString(hy),
					StringUtility.bytes2HexString(cardflag),
					StringUtility.bytes2HexString(valid_date),
					StringUtility.bytes2HexString(chiptype),
					StringUtility.bytes2HexString(dealflag),
					StringUtility.bytes2HexString(cardversion),
					"U" + doGetCheckCode(strID) + strID };

			return arrString;
		}
	}

	/**
	 * 获取PSAM卡号
	 */
	public String getPsamCardID() {
		byte[] result = getDeviceAPI().getPsamId();
		if (result == null || result.length == 0) {
			return null;
		}
		if (result[0] != 0) {
			Log.e(TAG, "getPsamCardID() err:" + result[0]);
			return null;
		}
		byte[] data1 = Arrays.copyOfRange(result, 2, 9);
		// Copies seven bytes at offsets 2..8 but passes a length one less than that to the hex
		// conversion.
		return StringUtility.bytes2HexString(data1, data1.length - 1);
	}

	public void cleanFaultCard() {
		getDeviceAPI().CleanVar();
	}

	private int[] reverse(String s) {
		if (s == null || s.length() == 0)
			return null;
		// Pads to ten digits, enough for any unsigned four-byte value (at most 4294967295), then
		// fills ints from the end so the two-digit pairs come out in reverse order.
		int x = 10 - s.length();
		while (x > 0) {
			s = "0" + s;
			x--;
		}
		int[] ints = new int[s.length() / 2];
		for (int i = 0; i < ints.length; i++) {
			ints[ints.length - 1 - i] = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 10);
			Log.i(TAG, "reverse() ints[" + (ints.length - 1 - i) + "] = " + ints[ints.length - 1 - i]);
		}
		return ints;
	}

	private String doGetCheckCode(String strID) {
		int idLen = strID.length();
		// IDs shorter than eight digits yield null instead of a digit.
		if (idLen < 8)
			return null;
		int[] id = new int[idLen];
		for (int i = 0; i < id.length; i++) {
			id[i] = Integer.parseInt(strID.substring(i, i + 1), 10);
		}
		int all = 0, t;
		// Luhn-style sum over the first ten digits: even positions are added as they are, and odd
		// positions are doubled with their digits summed. For "5634120000" the sum is 5+3+3+8+1+4
		// = 24.
		for (int i = 0; i < 10; i++) {
			if (i % 2 != 0) {
				t = id[i] * 2;
				if (t >= 10)
					all += (t / 10 + t % 10);
				else
					all += t;
			} else {
				all += id[i];
			}
		}
		// Gives the digit that lifts the sum to a multiple of ten: 24 gives 6, and a sum of 30
		// gives 0 because of the outer modulo.
		all = (10 - all % 10) % 10;
		return all + ""; // 校验码
	}

	public String getMessage(int ret) {
		String strRet = "";
		// Codes fall into groups that share one message, each followed by the code, e.g. -70 gives
		// "余额不足(-70)". Any unlisted code gets the generic deduction-failed text.
		switch (ret) {
			case -7:
			case -3:
			case -5:
			case -31:
			case -33:
			case -45:
			case -80:
			case -84:
				strRet = "请重新刷卡" + "(" + ret + ")";
				break;

			case -66: // -66:请重刷故障卡
				strRet = "请重刷故障卡" + "(" + ret + ")";
				break;

			case -61: // -61:扣款失败，再刷一次
			case -62: // -62:扣款失败，再刷一次
				strRet = "扣款失败，再刷一次" + "(" + ret + ")";
				break;

			case -65: // -65:扣款失败，联系公共交通卡客服
			case -63: // -63:扣款失败，联系公共交通卡客服
				strRet = "扣款失败，联系公共交通卡客服" + "(" + ret + ")";
				break;

			case -70: // -70:余额不足
			case -50: // -50:余额不足
				strRet = "余额不足" + "(" + ret + ")";
				break;

			case -214:
			case -212:
			case -213:
			case -55:
			case -211:
				strRet = "不在有效期" + "(" + ret + ")";
				break;

			case -34:
			case -71: // -71:无效卡
			case -72:
				strRet = "无效卡" + "(" + ret + ")";
				break;

			default:
				strRet = "扣款失败" + "(" + ret + ")";
				break;
		}
		return strRet;
	}
}

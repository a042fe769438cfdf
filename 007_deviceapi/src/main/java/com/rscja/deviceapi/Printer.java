/*
 * Drives a serial receipt printer through DeviceAPI native calls. A shared Printer singleton loads
 * its port settings, opens the port, and turns text, bitmaps, barcodes and format settings into
 * byte commands. These all pass through the synchronized send, receive and sendAndReceive helpers.
 * While the port is open in normal mode, a MeesageThread polls a busy line through a shell command
 * and a status byte through sendAndReceive. It updates the static isLeisure and isLackofpaper
 * flags and posts PrinterStatus values to a Handler that forwards them to the registered callback.
 * The static isMsg flag gates that polling and makes the public raw-data methods return -1 while
 * it is on.
 */
package com.rscja.deviceapi;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.exception.PrinterBarcodeInvalidException;
import com.rscja.utility.StringUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Printer extends Device {
	/**
	 * 是否开启调试模式
	 */
	private boolean isDebug = false;
	/**
	 * TAG
	 */
	private static final String TAG = StringUtility.TAG + "Printer";
	/** 配置对象 */
	protected DeviceConfiguration config;
	/**
	 * Printer对象/单例
	 */
	private static Printer single = null;
	/**
	 * 打印机状态监听对象
	 */
	private PrinterStatusCallBack msgCallBack = null;
	/**
	 * 连续检测到打印机空闲的次数
	 */
	private static int count = 5;
	/**
	 * 消息开关
	 */
	private static boolean isMsg = true;
	/**
	 * 判断打印机闲时
	 */
	private static boolean isLeisure = true;
	/**
	 * 判断打印机缺纸
	 */
	private static boolean isLackofpaper = false;
	/**
	 * 消息线程
	 */
	private static volatile boolean runing = false;
	/**
	 * 当前的消息线程
	 */
	private static volatile MeesageThread msgThread = null;
    /**
     * Holds the value of isMsg while free() runs, so the status-check switch can be put back on
     * both the success and failure paths.
     */
    private static boolean temp = true;

	/**
	 * Model selector: current_printer chooses the baud rates, the status command, how the busy
	 * line is parsed, and whether the firmware and font methods do anything. It is private and
	 * nothing in this class assigns it, so the DATONG branches are the ones taken.
	 */
	private static final int PRINTER_ZYPT58II = 0;
	private static final int PRINTER_DATONG = 1;
	private static int current_printer = PRINTER_DATONG;

	/**
	 * 打印机状态
	 */
	public static enum PrinterStatus {
		/**
		 * 无异常
		 */
		NORMAL,
		/**
		 *压力过高
		 */
		OVERPRESSURE,
		/**
		 * 缺纸
		 */
		LACKOFPAPER,
		/**
		 * 过热
		 */
		OVERHEATING,
		/**
		 * 压力轴打开
		 */
		PRESSUREAXISOPEN,
		/**
		 *卡纸
		 */
		PAPERSTUCK,
		/**
		 * 切纸错误
		 */
		SLICINGERROR,
		/**
		 * 纸已用完
		 */
		PAPERFINISH,
		/**
		 * 取消纸
		 */
		CANCELPAPER,
		/**
		 * 不闲
		 */
		UNLEISURED,
		/**
		 * 打印机闲，准备好
         *
		 */
		LEISURE,
	}
    /**
     * In print(String, BarcodeType), each constant maps to a type byte from 65 to 74 and to its
     * own length and character checks.
     */
    public static enum BarcodeType {
        /**
         * UPC-A
         */
        UPC_A,
        /**
         * UPC-E
         */
        UPC_E,
        /**
         * JAN13(EAN13)
         */
        JAN13_EAN13,
        /**
         * JAN8(EAN8)
         */
        JAN8_EAN8,
        /**
         * CODE39
         */
        CODE39,
        /**
         * ITF
         */
        ITF_Interleaved_2_of_5,
        /**
         * CODABAR(NW-7)
         */
        CODABAR_NW_7,
        /**
         * CODE93
         */
        CODE93,
        /**
         * CODE128
         */
        CODE128,
        /**
         * (UCC/EAN128)
         */
        UCC_EAN128
    }
	/**
	 * 构造函数，加载打印机配置
	 */
	protected Printer() throws ConfigurationException {
		// Supplies the device name, UART and baud rate that init and openPrinterSerialPort pass to
		// the native layer. A ConfigurationException here propagates out of getInstance, and no
		// instance is stored.
		config = DeviceConfiguration.builderPrinterConfiguration();
	}

	/**
	 * 获取Printer的实例
	 *
	 * @return 单例对象
	 * @throws ConfigurationException
     *             配置异常
	 */
	public static synchronized Printer getInstance()
			throws ConfigurationException {
		// The instance is created on the first successful call, and later calls return the same
		// object. All callers therefore share one config, and they also share the static status
		// flags, which belong to the class anyway.
		if (single == null) {
			synchronized (Printer.class) {
				if (single == null) {
					single = new Printer();
				}
			}
		}

		return single;
	}

	/**
	 * 打印机状态监听接口
	 */
	public interface PrinterStatusCallBack {
		/**
		 * Invoked from the Handler, so it runs on the thread whose Looper was current when the
		 * Printer was constructed, not on the polling thread.
		 */
		public void message(PrinterStatus status);
	}

	/**
	 * 启动或禁用打印机状态检测功能
	 *
	 * @param b
     *            true:启动<br>
     *            false:禁用
	 */
	public void setPrinterStatusCallBackEnable(boolean b) {
		isMsg = b;

		// Turning checking off blocks for 500 ms. This gives the polling thread, which rereads
		// isMsg on each 100 ms pass, time to leave any status exchange before the caller starts
		// its own traffic. Turning it on returns at once.
		if (!b) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接受数据
	 *
	 * @param outData
     *            接收的数据
	 * @return int
	 */
	public int receiveData(byte[] outData) {
		// While status checking is on, this returns -1, so raw reads cannot interleave with the
		// polling thread's exchanges. It also returns -1 for a null or empty buffer, through
		// receive.
		if (isMsg) {
			return -1;
		}
		return receive(outData);
	}
	/**
	 * 发送打印机数据
	 *
	 * @param sendData
     *            发送的数据
	 * @return int
	 */
	public int sendData(byte[] sendData) {
		if (isMsg) {
			return -1;
		}
		return send(sendData);
	}
	/**
	 * 发送打印机数据并接收返回数据
	 *
	 * @param sendData
     *            发送的数据
	 * @param outData
     *            返回数据
	 * @return int
	 */
	public int sendAndReceiveData(byte[] sendData, byte[] outData) {
		if (isMsg) {
			return -1;
		}
		// Uses delay argument 1, the same value the polling thread passes for its status exchange.
		return sendAndReceive(sendData, outData, 1);
	}
	/**
	 * 注册打印机状态监听对象
	 *
	 * @param callBack
     *            状态监听对象
	 */
	public void setPrinterStatusCallBack(PrinterStatusCallBack callBack) {
		msgCallBack = callBack;
	}
	/**
	 * 打印机初始化
	 *
	 * @return boolean
	 */
    public synchronized boolean init() {
        // The native call returns 0 on success. Any other value is logged and reported as false.
        int result = DeviceAPI.getInstance().PrinterInit(config.getDeviceName(),
                config.getUart(), config.getBaudrate(), current_printer);
        if (result == 0) {

            try {
                // Waits 500 ms after a successful open before any baud-rate command is sent.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only the ZYPT58II model gets a baud-rate command (115200) here. For the DATONG
            // model, nothing further is sent.
            if (current_printer == PRINTER_ZYPT58II) {
                int BaudRate = 115200;
                setBaudRate(BaudRate);
            } else {
                int BaudRate = 921600;
            }

            return true;
        }
        Log.e(TAG, "init() err:" + result);
        return false;
    }

    public synchronized boolean initPrinterGpio(boolean isUpgrade) {

        try {
            Module m = Module.getInstance();

            if (current_printer != PRINTER_DATONG) {
                Log.e(TAG, "initPrinterGpio: unknown printer");
                return false;
            }

            // A different SDK level returns false without logging, unlike the wrong-model case.
            if (Build.VERSION.SDK_INT != 30) {
                return false;
            }

            if (isUpgrade) {
                Log.d(TAG, "initPrinterGpio: init printer gpio, upgrade mode");
                m.ioctl_gpio(107,false);
            }
            else {
                Log.d(TAG, "initPrinterGpio: init printer gpio, normal mode");
                m.ioctl_gpio(107,true);
            }

            m.ioctl_gpio(165,true);
            m.ioctl_gpio(174,true);
            m.ioctl_gpio(172,true);
            m.ioctl_gpio(46,true);
            
            // The 100 ms pause runs only in upgrade mode, after the other lines are already high.
            if (isUpgrade) {
                Thread.sleep(100);
                m.ioctl_gpio(107,true);
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG, "initPrinterGpio: exception !" + e);
            return false;
        }
    }

    public synchronized boolean releasePrinterGpio() {

        try {
            Module m = Module.getInstance();

            if (current_printer != PRINTER_DATONG) {
                Log.e(TAG, "releasePrinterGpio: unknown printer");
                return false;
            }

            if (Build.VERSION.SDK_INT != 30) {
                return false;
            }

            m.ioctl_gpio(46,false);
            m.ioctl_gpio(172,false);
            m.ioctl_gpio(174,false);
            m.ioctl_gpio(107,true);
            m.ioctl_gpio(165,false);

            Log.d(TAG, "releasePrinterGpio: release printer gpio");

            return true;
        } catch (Exception e) {
            Log.e(TAG, "releasePrinterGpio: exception !" + e);
            return false;
        }
    }

    public synchronized boolean openPrinterSerialPort(boolean isUpgrade) {
        // Baud choice: ZYPT58II uses 115200 and also sends the baud command first. DATONG uses
        // 115200 in upgrade mode and 921600 otherwise.
        int baudRate = 921600;
        if (current_printer == PRINTER_ZYPT58II) {
            baudRate = 115200;
            setBaudRate(baudRate);
        } else {
            if (isUpgrade)  baudRate = 115200;
            else baudRate =921600;
        }

        int result = 0;
        result = DeviceAPI.getInstance().PrinterSerialPortOpen(config.getDeviceName(), config.getUart(), baudRate);

        // Only -1 from the native open counts as failure. Any other return value is treated as an
        // open port.
        if (result == -1) {
            return false;
        }

        // Upgrade mode skips power-on and the polling thread, so status exchanges do not mix with
        // firmware packets.
        if (!isUpgrade) {
            isLeisure = true;
            setPowerOn(true);
            // runing must be true before start, or the new thread's loop would exit at once.
            // Replacing msgThread makes any older thread leave at its next check of msgThread ==
            // this.
            runing = true;
            MeesageThread thread = new MeesageThread();
            msgThread = thread;
            thread.start();
        }

        return true;
    }
    
    /**
     * 释放打印机
     *
     * @return boolean
     */
    public synchronized boolean free() {
        // Sequence: save isMsg, stop polling, wait 200 ms, then free the native port. Only on
        // success does it stop the thread through runing, wait 500 ms, power off and reset
        // isLeisure. isMsg is restored either way, so a later openPrinterSerialPort resumes
        // polling if it was on before.
        temp = isMsg;

        isMsg = false;

        try {
            Thread.sleep(200);
        } catch (Exception e) {}

        int result = DeviceAPI.getInstance().PrinterFree(config.getDeviceName());
        if (result == 0) {
            runing = false;

            try {
                Thread.sleep(500);
            } catch (Exception e) {}

            setPowerOn(false);
            isLeisure = true;

            isMsg = temp;

            return true;
        }
        Log.e(TAG, "free() err:" + result);

        isMsg = temp;

        return false;
    }
	/**
	 * 发送打印机指令
	 *
	 * @param content
     *            打印指令
	 */
	public void print(byte[] content) {
		// Unlike sendData, this path does not check isMsg, so it works while status checking is
		// on. Null or empty content is only logged.
		if (content == null || content.length == 0) {
			Log.e(TAG, "print() content is null");
			return;
		}
		send(content);
	}
	/**
	 * 打印文字
	 *
	 * @param content
     *            需要打印的内容
	 */
	public void print(String content) {
		if (content == null || content.length() == 0) {
			Log.e(TAG, "print() content is null");
			return;
		}
		// Plain strings are encoded as gbk.
		print(content, "gbk");
	}
	/**
	 * 打印指定编码的文字
	 *
	 * @param content
     *            需要打印的内容
	 * @param charsetName
     *            编码格式
	 */
	public void print(String content, String charsetName) {
		if (content == null || content.length() == 0) {
			Log.e(TAG, "print() content is null");
			return;
		}

		// A null or empty charset name falls back to gbk.
		if (charsetName == null || charsetName.isEmpty())
			charsetName = "gbk";

		try {
			byte[] send = content.getBytes(charsetName);
			send(send);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 打印指定图片
	 *
	 * @param bitmap
     *            图片资源
	 * @param nMode
     *            打印模式(0、1、32、33)
	 * @param nPaperWidth
     *            每行打印后的等待时间(毫秒)，不小于100
	 */
	public void print(Bitmap bitmap, int nMode, int nPaperWidth) {
		// Invalid arguments return silently. Modes 0 and 1 use 8-dot bands and modes 32 and 33 use
		// 24-dot bands. nPaperWidth is the sleep in milliseconds after each band. It must pass the
		// check of at least 100, but it is then forced to 0 for the DATONG model.
		if (bitmap == null)
			return;

		if (nMode != 0 && nMode != 1 && nMode != 32 && nMode != 33)
			return;

		if (nPaperWidth < 100)
			return;

		if (current_printer == PRINTER_DATONG) {
			nPaperWidth = 0;
		}

		// A single 0x0D byte is sent before the image data.
		send(new byte[] { 0x0d });

		// 需要打印的行数
		int Line = 1;
		// 每行的像素点数
		int m_PointLine = 1;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Width is capped at 384 columns, so wider bitmaps are cropped on the right.
		if (width > 384) {
			width = 384;
		}

		if (nMode == 32 || nMode == 33) {
			m_PointLine = 24;
			// Integer division drops leftover rows. For example, a height of 100 in mode 33 gives
			// 4 bands (96 rows), and in mode 0 gives 12 bands (96 rows). The last 4 rows are never
			// printed.
			Line = height / m_PointLine;
		} else if (nMode == 0 || nMode == 1) {

			m_PointLine = 8;
			Line = height / m_PointLine;
		}

		// The 5-byte band header is three fixed bytes plus the width, low byte first. For example,
		// a width of 384 gives 128 and 1.
		byte[] b = new byte[5];
		b[0] = 0x1B;
		b[1] = 0x2A;
		b[2] = (byte) nMode;
		b[3] = (byte) (width % 256);
		b[4] = (byte) (width / 256);

		// Buffer size is the header, plus bytes per column times width, plus one trailing byte.
		// For example, mode 33 at a width of 384 gives 5 + 3*384 + 1 = 1158.
		byte[] escBmp = new byte[b.length + (m_PointLine / 8) * width + 1];
		// Both loops also stop when runing turns false, as free() and eraseFlash() do. An image is
		// then cut off mid-way, and nothing prints at all if the port was opened in upgrade mode.
		for (int i = 0; i < Line && runing; i++) {
			int k = b.length;
			for (int column = 0; column < width && runing; column++) {

				// Reacts to the polling thread's flags. When paper is out, it clears the printer
				// cache and abandons the image. When the printer is merely busy, it logs once per
				// column and keeps sending.
				if(runing && (!isLeisure || isLackofpaper)){
					if (isLackofpaper) {
						Log.e(TAG,
                                "print(Bitmap bitmap,int mode) ==>终止打印图片! 打印机缺纸!");
						clearCache();
						return;
					} else if (isLeisure) {
						break;
					} else {
						Log.e(TAG,
                                "print(Bitmap bitmap,int mode) ==>打印图片! 打印机忙!");
					}
				}

				int m = 0;
				// One byte per 8 dots of the column: 1 byte in modes 0 and 1, 3 bytes in modes 32
				// and 33. Because each dot sets a distinct bit, += acts as OR. The local temp
				// shadows the static temp field.
				byte temp[] = new byte[m_PointLine / 8];
				for (int j = 0; j < m_PointLine; j++) {

					int x = column;
					// Row j of band i maps to bitmap row i*m_PointLine+j. The top dot of each
					// 8-dot group becomes the high bit, so for example j=10 sets 0x20 in byte 1.
					int y = i * m_PointLine + j;
					byte isBlack = px2Byte(x, y, bitmap);
					if (isBlack == 1) {
						byte numTemp = (byte) (0x80 >> (j % 8));
						temp[j / 8] += numTemp;
					}
				}
				// Column bytes are written in order after the header, with k starting at 5.
				for (m = 0; m < temp.length; m++) {
					escBmp[k] = temp[m];
					k++;
				}
			}
			// The header is written into the reused buffer before every send. Its contents are the
			// same for each band.
			for (int m = 0; m < b.length; m++) {
				escBmp[m] = b[m];
			}
			// Each band ends with the byte 0x0A in the last slot.
			escBmp[escBmp.length - 1] = 0x0A;

			send(escBmp);

			try {
				// Runs after every band. For the DATONG model, the delay is 0.
				Thread.sleep(nPaperWidth);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 打印指定图片
	 *
	 * @param bitmap
     *            图片资源
	 * @param nPaperWidth
     *            每行打印后的等待时间(毫秒)，不小于100
	 */
	public void print(Bitmap bitmap, int nPaperWidth) {
		// Defaults to mode 33, the 24-dot band mode.
		print(bitmap, 33, nPaperWidth);
	}
	/**
	 * 打印指定图片
	 *
	 * @param bitmap
     *            图片资源
	 */
	public void print(Bitmap bitmap) {
		// Defaults to mode 33 with a 500 ms wait per band.
		print(bitmap, 33, 500);
	}

   /**
     * 打印条形码
     *
     * @param barcodeData 条码数据
     * @param barcodeType 条码类型
     */
    public void print(String barcodeData, BarcodeType barcodeType)
            throws PrinterBarcodeInvalidException {

        // Null or empty data returns without sending and without an exception.
        if (barcodeData == null || barcodeData.length() == 0) {
            return;
        }
        int type = 0;
        // getBytes uses the platform default charset, so the length limits below count bytes, not
        // characters.
        byte[] data = barcodeData.getBytes();
        int leng = data.length;
        switch (barcodeType) {
            case UPC_A:
                // UPC_A needs exactly 11 decimal digits. UPC_E needs 6, JAN13 needs 12, and JAN8
                // needs 7. Each is checked with StringUtility.isDecimal.
                if (leng != 11) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                if (!StringUtility.isDecimal(barcodeData)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 65;
                break;
            case UPC_E:
                if (leng != 6 ) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                if (!StringUtility.isDecimal(barcodeData)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 66;
                break;
            case JAN13_EAN13:
                if (leng != 12) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                if (!StringUtility.isDecimal(barcodeData)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 67;
                break;
            case JAN8_EAN8:
                if (leng != 7 ) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                if (!StringUtility.isDecimal(barcodeData)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 68;
                break;
            case CODE39:
                for (int i = 0; i < data.length; i++) {
                    int d = data[i];
                    // CODE39 accepts the ASCII digits, uppercase letters, space, '$', '%', and
                    // '*', '+', '-', '.', '/' (42–47 except the comma). For example, "AB-12"
                    // passes and "ab" is rejected.
                    if (!((d >= 48 && d <= 57) || (d >= 65 && d <= 90) || d == 32 || d == 36 || d == 37
                            || (d >= 42 && d <= 47 && d != 44))) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                }
                type = 69;
                break;
            case ITF_Interleaved_2_of_5:
                // ITF needs an even digit count from 2 to 255. For example, "1234" passes and
                // "123" is rejected.
                if (leng < 2 || leng > 255 || (leng % 2 != 0)) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                if (!StringUtility.isDecimal(barcodeData)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 70;
                break;
            case CODABAR_NW_7:
                // CODABAR needs 3 to 255 bytes. The inner bytes must be digits or one of "-./$+:",
                // and the first and last must be 'A' to 'D'. For example, "A123B" passes.
                if (leng < 3 || leng > 255) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                for (int i = 1; i < data.length - 1; i++) {
                    int d = data[i];
                    if (!((d >= 48 && d <= 57) || (d >= 45 && d <= 47) || d == 36 || d == 43 || d == 58)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                }
                if (!(data[0] >= 65 && data[0] <= 68 && data[data.length - 1] >= 65 && data[data.length - 1] <= 68)) {
                    throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                }
                type = 71;
                break;
            case CODE93:
                if (leng < 1 || leng > 255) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                for (int i = 0; i < data.length; i++) {
                    // Java bytes at 0x80 and above are negative, so this rejects any non-ASCII
                    // byte.
                    if (!(data[i] >= 0 && data[i] <= 127)) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                }
                type = 72;
                break;
            case CODE128:
                if (leng < 1 || leng > 255) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                for (int i = 0; i < data.length; i++) {
                    // Masking with 0xFF makes the byte unsigned. Values 0–127 and 193–196 are then
                    // accepted.
                    int d = (data[i] & 0xFF);
                    if (!((d >= 0 && d <= 127) || (d >= 193 && d <= 196))) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                }
                type = 73;
                break;
            case UCC_EAN128:
                if (leng < 1 || leng > 255) {
                    throw new PrinterBarcodeInvalidException("Barcode length is invalid!");
                }
                for (int i = 0; i < data.length; i++) {
                    int d = (data[i] & 0xFF);
                    if (!((d >= 0 && d <= 127) || (d >= 193 && d <= 196))) {
                        throw new PrinterBarcodeInvalidException("Barcode data is invalid!");
                    }
                }
                type = 74;
                break;
            // Every enum constant has a case above, so this branch leaves type at 0.
            default:

                break;
        }
        // The command is four header bytes (two fixed bytes, the type, the length) followed by the
        // data. For example, an 11-digit UPC_A gives 15 bytes, with type 65 and length 11.
        byte[] cmd = new byte[4 + leng];
        cmd[0] = 0x1d;
        cmd[1] = 0x6b;
        cmd[2] = (byte) (type & 0xFF);
        cmd[3] = (byte) (leng & 0xFF);
        for (int i = 0; i < leng; i++) {
            cmd[4 + i] = data[i];
        }

        send(cmd);
    }

	/**
	 * 打印机走纸
	 *
	 * @param n
     *            打印行数0~255
	 */
	public void setFeedRow(int n) {
		// Out-of-range values are ignored silently, with nothing sent. The setters below follow
		// the same rule with their own ranges.
		if (n < 0 || n > 255) {
			return;
		}
		byte[] cmd = new byte[] { 0x1b, 0x64, (byte) n };
		send(cmd);
	}
	/**
	 * 打印机打印行间距
	 *
	 * @param n
     *            打印行的间距0~255
	 */
	public void setPrintRowSpacing(int n) {
		if (n < 0 || n > 255) {
			return;
		}
		byte[] cmdSpeed = { 0x1b, 0x33, (byte) n };
		send(cmdSpeed);
	}
	/**
	 * 打印设置左边界
	 *
	 * @param n
     *            打印左边界0~47
	 */
	public void setPrintLeftMargin(int n) {
		if (n < 0 || n > 47) {
			return;
		}
		byte[] cmdSpeed = { 0x1b, 0x6c, (byte) n };
		send(cmdSpeed);
	}
	/**
	 * 打印设置右边界
	 *
	 * @param n
     *            打印右边界0~47
	 */
	public void setPrintRightMargin(int n) {
		if (n < 0 || n > 47) {
			return;
		}
		byte[] cmdSpeed = { 0x1b, 0x51, (byte) n };
		send(cmdSpeed);
	}
	/**
	 * 设置打印字体样式
	 *
	 * @param italic
     *            斜体 true(开启) false(关闭)
	 * @param frame
     *            加框 true(开启) false(关闭)
	 * @param bold
     *            加粗 true(开启) false(关闭)
	 * @param doubleWidth
     *            倍宽 true(开启) false(关闭)
	 * @param doubleHigh
     *            倍高 true(开启) false(关闭)
	 * @param white
     *            反白 true(开启) false(关闭)
	 * @param underline
     *            下划线 true(开启) false(关闭)
	 */
	public void setPrintCharacterStyle(boolean italic, boolean frame,
			boolean bold, boolean doubleWidth, boolean doubleHigh, boolean white,
			boolean underline) {

		int isItalics = 0;
		int isFrame = 0;
		int isBold = 0;
		int isheight = 0;
		int iswidth = 0;
		int isWhite = 0;
		int isUnderline = 0;

		if (italic)
			isItalics = 1;
		if (frame)
			isFrame = 1;
		if (bold)
			isBold = 1;
		if (doubleHigh)
			isheight = 1;
		if (doubleWidth)
			iswidth = 1;
		if (white)
			isWhite = 1;
		if (underline)
			isUnderline = 1;

		// Builds an 8-character bit string, with underline first and a fixed 0 last. For example,
		// bold plus underline gives "10001000", which StringUtility.BitToByte turns into the style
		// byte.
		byte sytle = StringUtility.BitToByte(isUnderline + "" + isWhite + ""
                + iswidth + "" + isheight + "" + isBold + "" + isFrame + ""
                + isItalics + "" + 0);
		byte[] cmdSpeed = { 0x1b, 0x21, sytle };
		send(cmdSpeed);
	}

	/**
	 * 打印速度设置
	 *
	 * @param printSpeed
     *            打印速度 0~2
	 */
	public void setPrintSpeed(int printSpeed) {
		if (printSpeed < 0 || printSpeed > 2) {
			return;
		}
		byte[] cmdSpeed = { 0x1c, 0x73, (byte) printSpeed };
		send(cmdSpeed);
	}
	/**
	 *设置打印灰度等级(越大颜色越深)
	 *
	 * @param gray
     *            灰色等级1~8
	 */
	public void setPrintGrayLevel(int gray) {
		if (gray < 1 || gray > 8) {
			return;
		}
		byte[] cmdSpeed = { 0x1b, 0x6d, (byte) gray };
		send(cmdSpeed);
	}
	 /**
	  * 恢复默认设置
	  */
	public void restoreDefault() {
		// Blocks the caller for 800 ms after the reset command before any further command can be
		// sent.
		byte[] cmdSpeed = { 0x1b, 0x40 };
		send(cmdSpeed);
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 *清除打印机缓存
	 */
	public void clearCache() {

		// Sends a fixed ten-byte sequence and then blocks for 1 second. Bitmap printing calls this
		// when paper runs out.
		byte[] bufferControl = new byte[] { 0x10, 0x14, 0x08, 0x01, 0x03,
				0x14, 0x01, 0x06, 0x02, 0x08 };
		send(bufferControl);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * 条码高度
	 *
	 * @param height
     *            条码高度<ul><li>1~255:打印点行<li/></ul>
	 */
	public void setBarcodeHeight(int height) {
		if (height < 1 || height > 255) {
			return;
		}
		byte[] cmdBarcodeHeight = { 0x1d, 0x68, (byte) height };
		send(cmdBarcodeHeight);
	}
	/**
	 * 条码宽度
	 *
	 * @param width
     *            条码宽度 <ul><li> 1~6:打印点宽<li><ul>
	 */
	public void setBarcodeWidth(int width) {
		if (width < 1 || width > 6) {
			return;
		}

		byte[] cmdBarcodeWidth = { 0x1d, 0x77, (byte) width };
		send(cmdBarcodeWidth);
	}
	/**
	 *
     * 条码字体位置
	 * @param position
     *            位置 <li>数字：0~3<li>
	 *
	 */
	public void setBarcodeHRI(int position) {
		if (position < 0 || position > 3) {
			return;
		}
		// Sends the position as an ASCII digit character. For example, position 2 sends 0x32, not
		// 0x02.
		byte[] cmdHRI = { 0x1d, 0x48, (position + "").getBytes()[0] };
		send(cmdHRI);
	}

	/**
	 * 设置流控
     *
	 * @param m
     *            0x30 或 0x31
	 */
	private void setFlowControl(int m) {
		// Only 0x30 or 0x31 are accepted. Any other value sends nothing.
		if (m == 0x30 || m == 0x31) {

			byte[] cmd = new byte[] { 0x1D, 0x28, 0x45, 0x03, 0x00, 0x0B,
					0x03, (byte) m };
			send(cmd);
		}
	}

	/**
	 * Sends the baud rate as ASCII decimal digits. The two-byte length field, low byte first, is
	 * the digit count plus 2. For example, 115200 gives a 13-byte command: 1D 28 45 08 00 0B 01
	 * then "115200". It then waits 200 ms.
	 */
	private void setBaudRate(int baudRate) {
        int tempLen = String.valueOf(baudRate).length();

        byte[] len = new byte[]{(byte) (tempLen + 2), 0};

        char[] data = String.valueOf(baudRate).toCharArray();

        byte[] cmdBaudRate = new byte[data.length + 7];

        cmdBaudRate[0] = 0x1D;
        cmdBaudRate[1] = 0x28;
        cmdBaudRate[2] = 0x45;
        cmdBaudRate[3] = (byte) len[0];

        cmdBaudRate[4] = (byte) len[1];

        cmdBaudRate[5] = 0x0B;

        cmdBaudRate[6] = 0x01;

        for (int i = 0; i < data.length; i++) {
            cmdBaudRate[7 + i] = (byte) data[i];
        }

        if (isDebug) {
            for (int i = 0; i < cmdBaudRate.length; i++) {
                Log.d(TAG, "cmdBaudRate[" + i + "]=" + cmdBaudRate[i]);
            }
        }

        send(cmdBaudRate);

        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
    }

	/**
	 * Returns -1 for a null or empty buffer. Otherwise it returns what PrinterReceive returns for
	 * a read of up to outData.length bytes.
	 */
	private synchronized int receive(byte[] outData) {
		if (outData != null && outData.length > 0) {
			return DeviceAPI.getInstance().PrinterReceive(outData,
					outData.length);
		}
		return -1;
	}

	/**
	 * send, receive and sendAndReceive all lock this instance. That way, the polling thread's
	 * status exchange and print commands from other threads do not interleave on the port. Null or
	 * empty data returns -1 without a native call.
	 */
	private synchronized int send(byte[] sendData) {
		if (sendData != null && sendData.length > 0) {
			if (isDebug) {
				StringBuilder builder = new StringBuilder();
				builder.append("send==>   ");
				try {
					for (int i = 0; i < sendData.length; i++) {

						// Each byte is masked and padded to two hex digits. For example, -1
						// becomes "FF" and 0x0A becomes "0A".
						String s = Integer.toHexString(sendData[i] & 0xff);
						if (s.length() == 1) {
							s = "0" + s;
						}

						builder.append(s.toUpperCase()).append(" ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, builder.toString());
			}

			return DeviceAPI.getInstance().PrinterSend(sendData,
					sendData.length);
		}
		return -1;
	}
	/**
	 * delayS is passed unchanged to PrinterSendAndReceive. Callers in this class pass 1, 2 (font
	 * upload) or 45 (flash erase). Either buffer null or empty returns -1.
	 */
	private synchronized int sendAndReceive(byte[] sendData, byte[] outData,
			int delayS) {

		if (sendData != null && sendData.length > 0 && outData != null
				&& outData.length > 0) {
			if (isDebug) {
				StringBuilder builder = new StringBuilder();
				builder.append("sendAndReceive==>   ");
				try {
					for (int i = 0; i < sendData.length; i++) {

						String s = Integer.toHexString(sendData[i] & 0xff);
						if (s.length() == 1) {
							s = "0" + s;
						}

						builder.append(s.toUpperCase()).append(" ");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, builder.toString());
			}

			return DeviceAPI.getInstance().PrinterSendAndReceive(sendData,
					sendData.length, outData, outData.length, delayS);
		}
		return -1;
	}
	/**
	 * 发送消息线程
	 *
	 */
	private class MeesageThread extends Thread {

		@Override
		public void run() {
			
			// The loop ends when runing is cleared, or when openPrinterSerialPort installs a newer
			// thread in msgThread.
			while (runing && msgThread == this) {
			
				// With checking off, the thread idles in 100 ms steps without touching the port or
				// the shell.
				if (isMsg) {

					byte[] status_command;
					byte[] outjdata = new byte[10];

					int len = 0;

					// checkBusy returns one line of shell output, or an empty string on failure.
					// Anything of 2 characters or fewer is skipped.
					String data = checkBusy();

					if (data != null && data.length() > 2) {
                        int busyStatus=0;
						int leng = data.length();

						if (current_printer == PRINTER_ZYPT58II) {
							String status = data
									.substring(leng - 2, leng);
							byte btatus = StringUtility
									.hexString2Bytes(status)[0];
							busyStatus = (btatus >> 2) & 0x01;
						} else {
							// DATONG: characters 7 and 8 are read as a hex byte, and bit 0 set
							// means busy.
							String status = data
									.substring(7,9);
							byte btatus = StringUtility
									.hexString2Bytes(status)[0];
							if ((btatus & 0x01) == 1)  busyStatus=1;
						}

						// Every busy poll posts UNLEISURED again, clears isLeisure and resets
						// count. The bitmap loop reads isLeisure.
						if (busyStatus == 1) {
							if (isDebug) {
								Log.d(TAG, "打印机状态忙: data" + data + " count="
										+ count + "  isLeisure=false");
							}
							Message msg = Message.obtain();
							msg.obj = PrinterStatus.UNLEISURED;
							handler.sendMessage(msg);
							isLeisure = false;
							count = 0;
						} else {
							if (isDebug) {
								Log.d(TAG, "打印机状态闲: data" + data + " count="
										+ count + "  isLeisure=false");
							}
							// LEISURE is posted and isLeisure set only when count reaches exactly
							// 3, after three idle polls in a row following a busy one. Because
							// count starts at 5, no LEISURE message comes until a busy read has
							// reset it.
							count++;
							if (count == 3) {
								isLeisure = true;
								Message msg = Message.obtain();
								msg.obj = PrinterStatus.LEISURE;
								handler.sendMessage(msg);
							}
						}
					}

					// Rechecks isMsg after the shell call, so no status exchange is sent once
					// checking has been turned off. continue skips the sleep and goes back to the
					// loop test.
					if (!isMsg) {
						continue;
					}
					if (!runing || msgThread != this) {
						return;
					}
					if (current_printer == PRINTER_ZYPT58II) {
						// The status request differs between models only in its last byte.
						status_command = new byte[] { 0x10, 0x04, 0x05 };

					} else {
						status_command = new byte[] { 0x10, 0x04, 0x04 };

					}

					// A one-byte reply buffer. The earlier 10-byte allocation is replaced here.
					outjdata = new byte[1];
					len = sendAndReceive(status_command, outjdata, 1);

					// Only a positive length is decoded. Failed or empty exchanges are ignored
					// until the next pass.
					if (len > 0) {
						sendPriterStatus(outjdata[0]);
					}
					try {
						// About 100 ms separates polls, on top of the shell call and exchange
						// time.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			Log.d(TAG, "MeesageThread exit");
		}

	}

	/**
	 * 把状态消息转交给打印机状态监听对象
	 *
	 */
	Handler handler = new Handler() {
		// Converts msg.obj back to the enum through its name. Without a callback, the message is
		// dropped. The anonymous Handler binds to the Looper of the thread that constructed the
		// Printer, and the no-argument constructor throws if that thread has none.
		public void handleMessage(android.os.Message msg) {
			if (msgCallBack != null) {
				PrinterStatus status = PrinterStatus.valueOf(msg.obj.toString());
                msgCallBack.message(status);
			}
		}
	};
    /***
	 * 查询打印机忙状态
	 *
	 */
	private String checkBusy() {

		// Starts a "sh" process, writes the model's sysfs read command followed by exit, and
		// returns the first output line. For the DATONG model, the output is filtered with grep.
		// Returns an empty string when there is no output or an IOException occurs.
		String strResult = "";
		Process process = null;
		OutputStream outputStream = null;
		BufferedReader successResult = null;
		String cmd ;
		if (current_printer ==PRINTER_ZYPT58II)
			cmd = "cat /sys/bus/platform/drivers/pca953x/gpio_val";
        else
			cmd = "cat /sys/devices/platform/pinctrl@1000b000/mt_gpio | grep 109";

		try {
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec("sh");
			outputStream = process.getOutputStream();
			successResult = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			if (outputStream != null && successResult != null) {

				outputStream.write(cmd.getBytes());
				outputStream.write("\n".getBytes());
				outputStream.flush();
				outputStream.write("exit\n".getBytes());
				outputStream.flush();

				// Only the first line is read. Because "exit" was already sent, readLine returns
				// null at end of output instead of waiting forever.
				String data = successResult.readLine();
				if (data != null && data.length() > 0) {
					strResult = data;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "IOException " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (successResult != null) {
					successResult.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (process != null) {
					process.destroy();
					// Errors while closing streams or destroying the process are swallowed, so a
					// poll never fails here.
					process.getErrorStream().close();
				}
			} catch (Exception e) {
			}
		}
		return strResult;
	}
    
	/**
	 * 把打印机状态以消息形式发出
	 *
	 * @param status
     *            打印机状态
	 */
	private void sendPriterStatus(byte status) {
		// ZYPT58II: each of the 8 bits maps to its own status, so one byte can post several
		// messages. For example, 0x05 posts OVERPRESSURE and LACKOFPAPER. DATONG: only bits 4 to 6
		// all set mean lack of paper, so 0x70 reports it and 0x30 does not. Both models keep
		// isLackofpaper in step with that bit.
		if (isDebug) {
			Log.d(TAG, "sendPriterStatus==> status=" + status);
		}
		boolean isNORMAL = true;

		if (current_printer == PRINTER_ZYPT58II) {
			if (((status >> 0) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.OVERPRESSURE;
				handler.sendMessage(msg);
				isNORMAL = false;

			}
			if (((status >> 1) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.PRESSUREAXISOPEN;
				handler.sendMessage(msg);
				isNORMAL = false;

			}
			if (((status >> 2) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.LACKOFPAPER;
				handler.sendMessage(msg);
				isNORMAL = false;
				isLackofpaper = true;
			} else
				isLackofpaper = false;
			if (((status >> 3) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.OVERHEATING;
				handler.sendMessage(msg);
				isNORMAL = false;
			}

			if (((status >> 4) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.PAPERSTUCK;
				handler.sendMessage(msg);
				isNORMAL = false;
			}
			if (((status >> 5) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.SLICINGERROR;
				handler.sendMessage(msg);
				isNORMAL = false;
			}
			if (((status >> 6) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.PAPERFINISH;
				handler.sendMessage(msg);
				isNORMAL = false;
			}
			if (((status >> 7) & 1) == 1) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.CANCELPAPER;
				handler.sendMessage(msg);
				isNORMAL = false;
			}

		} else {
			if ((((status >> 4) & 7) == 7)) {
				Message msg = Message.obtain();
				msg.obj = PrinterStatus.LACKOFPAPER;
				handler.sendMessage(msg);
				isNORMAL = false;
				isLackofpaper = true;
			} else 
				isLackofpaper = false;
		}

		// NORMAL is posted only when no fault was found and the printer is idle. A busy printer
		// gets UNLEISURED from the loop instead.
		if (isNORMAL && isLeisure) {
			Message msg = Message.obtain();
			msg.obj = PrinterStatus.NORMAL;
			handler.sendMessage(msg);
		}

	}
	
	/**
	 * 根据x,y坐标处像素的灰度判断该点是否为黑色
     *
	 * @param bit
     *            bitmap图片
	 * @return 1:黑色 0:白色
	 */
	private static byte px2Byte(int x, int y, Bitmap bit) {
		// Alpha is ignored. A transparent pixel whose colour bits are 0 counts as black. Gray 127
		// prints as a dot, and 128 does not.
		int pixel = bit.getPixel(x, y);
		int red = (pixel & 0x00ff0000) >> 16; // 红色分量
		int green = (pixel & 0x0000ff00) >> 8; // 绿色分量
		int blue = pixel & 0x000000ff; // 蓝色分量

		int gray = RGB2Gray(red, green, blue);

		byte b = 0;
		if (gray < 128) {
			b = 1; // 黑色
		} else {
			b = 0; // 白色
		}
		return b;
	}
	/**
	 *此方法中实现灰度公式
     *
	 * @param r
     *            红色分量
	 * @param g
     *            绿色分量
	 * @param b
     *            蓝色分量
	 * @return int
	 */
	private static int RGB2Gray(int r, int g, int b) {
		// Weights sum to 1 and the result is truncated. For example, pure red gives 76 (black),
		// and pure green gives 149 (white).
		int gray = (int) (0.29900 * r + 0.58700 * g + 0.11400 * b);
		return gray;
	}
	
	/***
	 * 版本读取
     *
	 * @return String
	 */
	public String getVersion() {
        // Turns checking off, waiting 500 ms, and sends the query. The payload length is
        // outjdata[4] + outjdata[5]*255. The reply is accepted only when its total length equals
        // that payload plus 7 and the first two bytes match the command. The version is the
        // payload as hex. Otherwise it returns an empty string. isMsg is restored directly,
        // without the wait.
        byte[] cmd = new byte[]{0x10, (byte)0xAA, 0x00, 0x00, 0x00,0x00,(byte) 0xBA};
        byte[] outjdata = new byte[29];
        String ver = "";
        boolean msgFlag = isMsg;
        
        setPrinterStatusCallBackEnable(false);

        int len = sendAndReceive(cmd, outjdata, 1);
        if (len > 0) {
            Log.d(TAG, "getVersion(): read_data=" + StringUtility.bytes2HexString(outjdata));
        }
        if (len > 7) {
            int len2 = outjdata[4] + outjdata[5] * 255;
            if (len == len2 + 7 && outjdata[0] == 0x10 && (byte)outjdata[1] == (byte)0xAA) {
                ver = StringUtility.bytes2HexString(outjdata, 6, len2);
            }
        }

        isMsg = msgFlag;

        return ver;
    }

    /**
     * Runs only for the DATONG model. Success is a 4-byte reply starting with the ASCII letters O
     * and K.
     */
    public synchronized boolean initFW(){
        if (current_printer == PRINTER_DATONG) {
            byte[] cmd = new byte[]{0x04, 0x10};
            byte[] outjdata = new byte[4];

            int len = sendAndReceive(cmd, outjdata, 1);
            if (len > 0) {
                Log.d(TAG, "initFW(): read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if (len == 4 && outjdata[0] == 0x4F && outjdata[1] == 0x4B) {
                return true;
            }
        }

        Log.e(TAG, "initFW() failed");

        return false;
    }
    
    /**
     * Builds an 11-byte packet: six fixed bytes, size low byte first, then a checksum. For
     * example, size 0x12345 gives 45 23 01 00. Success is an 8-byte reply echoing the first two
     * bytes, with byte 6 equal to 1. The firmware methods keep no state between calls, so the
     * caller decides their order.
     */
    public synchronized boolean eraseFW(long size){
        if (current_printer == PRINTER_DATONG){

            byte[] cmd = new byte[11];
            byte[] outjdata = new byte[8];

            cmd[0] = 0x04;
            cmd[1] = (byte)0xF0;
            cmd[2] = 0x01;
            cmd[3] = 0x00;
            cmd[4] = 0x04;
            cmd[5] = 0x00;
            cmd[6] = (byte)(size & 0xFF);
            cmd[7] = (byte)(size >> 8);
            cmd[8] = (byte)(size >> 16);
            cmd[9] = (byte)(size >> 24);

            // The checksum is the low byte of the unsigned sum. For example, a sum of 0x1F5 gives
            // 0xF5.
            int crc = 0;
            for (int i = 0; i < 10; i++) {
                crc += cmd[i] & 0xFF;
            }
            cmd[10] = (byte)(crc & 0xFF);

            int len = sendAndReceive(cmd, outjdata, 1);
            if (len > 0) {
                Log.d(TAG, "eraseFW(): read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if(len == 8 && outjdata[0] == 0x04 && (byte)outjdata[1] == (byte)0xF0 && outjdata[6] == 0x01) {
                return true;
            }
        }

        Log.e(TAG, "eraseFW() failed");

        return false;
    }
    
    /**
     * The packet is six header bytes, currSize data bytes, and a checksum. currSize is stored in
     * 16 bits, low byte first. For example, 1024 gives 00 04 and a 1031-byte packet. data must
     * hold at least currSize bytes, or arraycopy throws.
     */
    public synchronized boolean upgradeFW(int packageCount, int index, int currSize, byte[] data) {
        int len = 0;

        if (current_printer == PRINTER_DATONG){

            byte[] cmd = new byte[7 + currSize];
            byte[] outjdata = new byte[8];

            cmd[0] = 0x04;
            cmd[1] = (byte)0xF1;
            cmd[2] = 0x01;
            cmd[3] = 0x00;
            cmd[4] = (byte)(currSize & 0xFF);
            cmd[5] = (byte)(currSize >> 8);

            System.arraycopy(data, 0, cmd, 6, currSize);

            int crc = 0;
            for (int i = 0; i < (cmd.length - 1); i++) {
                crc += cmd[i] & 0xFF;
            }
            cmd[cmd.length -1] = (byte)(crc & 0xFF);

            len = sendAndReceive(cmd, outjdata, 1);
            if (len > 0) {
                Log.d(TAG, "upgradeFW(): send_size=" + currSize + " read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if(len == 8 && outjdata[0] == 0x04 && (byte)outjdata[1] == (byte)0xF1 && outjdata[6] == 0x01) {
                return true;
            }
        }

        Log.e(TAG, "upgradeFW() failed: len=" + len);

        return false;
    }
    
    /**
     * Same layout and reply rule as eraseFW, with the 32-bit upgradeCRC, low byte first, in place
     * of the size.
     */
    public synchronized boolean verifyFW(int upgradeCRC){
        if (current_printer == PRINTER_DATONG){

            byte[] cmd = new byte[11];
            byte[] outjdata = new byte[8];

            cmd[0] = 0x04;
            cmd[1] = (byte)0xF2;
            cmd[2] = 0x01;
            cmd[3] = 0x00;
            cmd[4] = 0x04;
            cmd[5] = 0x00;
            cmd[6] = (byte)(upgradeCRC & 0xFF);
            cmd[7] = (byte)(upgradeCRC >> 8);
            cmd[8] = (byte)(upgradeCRC >> 16);
            cmd[9] = (byte)(upgradeCRC >> 24);

            int crc = 0;
            for (int i = 0; i < 10; i++) {
                crc += cmd[i] & 0xFF;
            }
            cmd[10] = (byte)(crc & 0xFF);

            int len = sendAndReceive(cmd, outjdata, 1);
            if (len > 0) {
                Log.d(TAG, "verifyFW(): read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if(len == 8 && outjdata[0] == 0x04 && (byte)outjdata[1] == (byte)0xF2 && outjdata[6] == 0x01) {
                return true;
            }
        }

        Log.e(TAG, "verifyFW() failed");

        return false;
    }
    
    /**
     * A 7-byte packet with a checksum over the first six bytes. It clears runing before the long
     * exchange (delay 45), so the polling thread exits and bitmap printing stays stopped until the
     * port is reopened. Unlike the other commands, success needs byte 6 equal to 0.
     */
    public synchronized boolean eraseFlash(){
        if (current_printer == PRINTER_DATONG){

            byte[] cmd = new byte[7];
            byte[] outjdata = new byte[8];

            cmd[0] = 0x10;
            cmd[1] = (byte)0xE0;
            cmd[2] = 0x00;
            cmd[3] = 0x00;
            cmd[4] = 0x00;
            cmd[5] = 0x00;
            
            int crc = 0;
            for (int i = 0; i < 6; i++) {
                crc += cmd[i] & 0xFF;
            }
            cmd[6] = (byte)(crc & 0xFF);

            runing = false;
            int len = sendAndReceive(cmd, outjdata, 45);
            if (len > 0) {
                Log.d(TAG, "eraseFlash(): read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if(len == 8 && outjdata[0] == 0x10 && (byte)outjdata[1] == (byte)0xE0 && outjdata[6] == 0x00) {
                return true;
            }
        }

        Log.e(TAG, "eraseFlash() failed");

        return false;
    }
    
    /**
     * The flash address is index times 3072. For example, index 2 gives 6144, sent as 00 18 00 00.
     * The length field is 8 + currSize, covering the address and size fields. The packet totals 15
     * + currSize bytes, including the checksum.
     */
    public synchronized boolean upgradeFont(int packageCount, int index, int currSize, byte[] data) {
        int len = 0;
        int addr =  index * 1024 * 3;

        if (current_printer == PRINTER_DATONG){

            byte[] cmd = new byte[15 + currSize];
            byte[] outjdata = new byte[8];

            cmd[0] = 0x10;
            cmd[1] = (byte)0xE1;
            cmd[2] = 0x01;
            cmd[3] = 0x00;
            cmd[4] = (byte)((8 + currSize) & 0xFF);
            cmd[5] = (byte)((8 + currSize) >> 8);
            
            cmd[6] = (byte)(addr & 0xFF);
            cmd[7] = (byte)(addr >> 8);
            cmd[8] = (byte)(addr >> 16);
            cmd[9] = (byte)(addr >> 24);
            
            cmd[10] = (byte)(currSize & 0xFF);
            cmd[11] = (byte)(currSize >> 8);
            cmd[12] = (byte)(currSize >> 16);
            cmd[13] = (byte)(currSize >> 24);
            
            System.arraycopy(data, 0, cmd, 14, currSize);

            int crc = 0;
            for (int i = 0; i < (cmd.length - 1); i++) {
                crc += cmd[i] & 0xFF;
            }
            cmd[cmd.length -1] = (byte)(crc & 0xFF);

            len = sendAndReceive(cmd, outjdata, 2);
            if (len > 0) {
                Log.d(TAG, "upgradeFont(): send_size=" + currSize + " read_data=" + StringUtility.bytes2HexString(outjdata));
            }

            if(len == 8 && outjdata[0] == 0x10 && (byte)outjdata[1] == (byte)0xE1 && outjdata[6] == 0x01) {
                return true;
            }
        }

        Log.e(TAG, "upgradeFont() failed: len=" + len);

        return false;
    }
}

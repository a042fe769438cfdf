/*
 * Drives a fingerprint module through DeviceAPI native calls, running each long operation
 * (capture, template verify, enroll, identify) on its own worker thread and reporting back through
 * callbacks the caller sets. A start method sets the static runing flag and launches a worker. The
 * worker starts a MessagePollThread that forwards changing finger-status codes and, when a timeout
 * is set, a TimeoutThread that stops the module once time runs out. Workers never call callbacks
 * directly: sendMsg and onComplete pack codes and results into Messages for the handler, which
 * calls the matching callback on its own Looper thread. Each worker clears runing when done, which
 * ends its helper threads and lets the next start proceed; the synchronous info, key, erase and
 * security-level methods call the device directly.
 */
package com.rscja.deviceapi;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FingerprintWithMorpho extends Device {
	private static final String TAG = "DeviceAPI_Fingerprint";
	/**
	 * Lazily created by getInstance and shared by all callers.
	 */
	private static FingerprintWithMorpho single = null;
	protected DeviceConfiguration config;
	private static boolean isDebug = StringUtility.isDebug;

	/**
	 * The handler reads these at delivery time, so a callback set to null after a start drops that
	 * operation's remaining messages.
	 */
	private PtCaptureCallBack ptCaptureCallBack = null;// 采集指纹回调
	private TemplateVerifyCallBack templateVerifyCallBack = null;// 模板验证回调
	private EnrollCallBack enrollCallBack = null;// 录入指纹回调
	private IdentificationCallBack identificationCallBack = null;// 识别指纹回调

	/**
	 * Static busy flag shared by every operation: set by a start method, cleared at the end of
	 * each worker's run, and used by MessagePollThread and TimeoutThread as their loop condition.
	 */
	private static boolean runing = false;
	/**
	 * Counter passed to the device as the identifier argument; each worker first sets it to 0xFF
	 * so that getCount wraps it to 0.
	 */
	private char mCount = (char) 0;

	/**
	 * Message.what codes naming the operation a message belongs to; iGRAB messages are accepted by
	 * the handler but ignored.
	 */
	private final int iGRAB = 1;
	private final int iENROLLL = 2;// startEnroll
	private final int iPTCAPTURE = 3;// startPtCapture
	private final int iIDENTIFICATION = 4;// startIdentification
	private final int iTEMPLATEVERIFY = 5;// startTemplateVerify
	/**
	 * Completion status values placed in Message.arg2 and passed to each callback's onComplete as
	 * its last argument.
	 */
	private int RESULT_STATUS_SUCCESS = 0; // 成功
	private int RESULT_STATUS_CANCEL = -2;
	private int RESULT_STATUS_FAILURE = -1;
	private int RESULT_STATUS_NO_MATCH = -3; // no match
	/**
	 * Message.arg1 kinds: RESULT_MSG carries a status code in obj, and RESULT_COMPLETE carries the
	 * final result in obj with the status in arg2.
	 */
	private final int RESULT_DATA = 1;
	private final int RESULT_MSG = 2;
	private final int RESULT_COMPLETE = 3;
	/**
	 * Created without an explicit Looper, so it binds to the Looper of the thread that builds the
	 * instance and runs every callback there rather than on the worker threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (isDebug) {
				Log.i(TAG, "handler---->handleMessage");
			}
			switch (msg.what) {
			case iGRAB:
				break;
			case iENROLLL:
				if (enrollCallBack == null) {
					return;
				}

				switch (msg.arg1) {
				case RESULT_MSG:
					// obj holds a boxed Integer from sendMsg; its text is parsed back and also
					// turned into readable text by getStatusMsg.
					Integer status = Integer.parseInt(msg.obj.toString());
					enrollCallBack.messageInfo(getStatusMsg(status), status);
					break;
				case RESULT_COMPLETE:
					// obj is a Boolean here, so its text is either "true" or "false".
					boolean flag = Boolean.parseBoolean(msg.obj.toString());
					enrollCallBack.onComplete(flag, msg.arg2);
					break;
				}

				break;
			case iPTCAPTURE:
				if (ptCaptureCallBack == null) {
					return;
				}
				switch (msg.arg1) {
				case RESULT_MSG:
					Integer status = Integer.parseInt(msg.obj.toString());
					ptCaptureCallBack.messageInfo(getStatusMsg(status), status);
					break;
				case RESULT_COMPLETE:
					// A null template means capture failed, and arg2 then carries
					// RESULT_STATUS_FAILURE.
					byte[] tzImage = null;
					tzImage = (byte[]) msg.obj;
					if (tzImage == null) {
						ptCaptureCallBack.onComplete(false, tzImage, msg.arg2);
					} else {
						ptCaptureCallBack.onComplete(true, tzImage, msg.arg2);
					}
					break;
				}
				break;
			case iIDENTIFICATION:
				if (isDebug) {
					Log.i(TAG, "iIDENTIFICATION");
				}
				if (identificationCallBack == null) {
					if (isDebug) {
						Log.i(TAG, "identificationCallBack==null");
					}
					return;
				}
				if (isDebug) {
					Log.i(TAG,
							"identificationCallBack2222 msg.arg1=" + msg.arg1);
				}

				switch (msg.arg1) {
				case RESULT_MSG:
					if (isDebug) {
						Log.i(TAG, "发送消息");
					}
					Integer status = Integer.parseInt(msg.obj.toString());
					identificationCallBack.messageInfo(getStatusMsg(status),
							status);
					if (isDebug) {
						Log.i(TAG, "发送消息完成");
					}
					break;
				case RESULT_COMPLETE:
					String[] userInfo = null;
					// onComplete stores a two-element array on a match and null otherwise.
					userInfo = (String[]) msg.obj;
					if (userInfo != null) {
						// The user field must be decimal digits, because parseInt throws on any
						// other text.
						int userId = Integer.parseInt(userInfo[0]);
						String userName = userInfo[1];
						identificationCallBack.onComplete(true, userId,
								userName, msg.arg2);
					} else {
						// No match reports user id -1 and an empty name, with the status in arg2.
						identificationCallBack.onComplete(false, -1, "",
								msg.arg2);
					}
					break;
				}
				break;
			case iTEMPLATEVERIFY:
				if (templateVerifyCallBack == null) {
					return;
				}

				switch (msg.arg1) {
				case RESULT_MSG:
					Integer status = Integer.parseInt(msg.obj.toString());
					templateVerifyCallBack.messageInfo(getStatusMsg(status),
							status);
					break;
				case RESULT_COMPLETE:
					boolean flag = Boolean.parseBoolean(msg.obj.toString());
					templateVerifyCallBack.onComplete(flag, msg.arg2);
					break;
				}

				break;
			default:
				break;
			}
		};
	};

	/**
	 * Lets sendMsg and onComplete skip posting when nothing would receive it. Only enroll, capture
	 * and identification are checked here; template-verify messages are always posted, and the
	 * handler drops them if that callback is null.
	 */
	private boolean isCallBackNULL(int cmd) {
		if (cmd == iENROLLL && enrollCallBack == null) {
			if (isDebug) {
				Log.i(TAG, "what==iENROLLL && enrollCallBack==null");
			}
			return true;
		}
		if (cmd == iPTCAPTURE && ptCaptureCallBack == null) {
			if (isDebug) {
				Log.i(TAG, "what==iPTCAPTURE && ptCaptureCallBack==null");
			}
			return true;
		}
		if (cmd == iIDENTIFICATION && identificationCallBack == null) {
			if (isDebug) {
				Log.i(TAG, "what==iIDENTIFICATION && identificationCallBack==null");
			}
			return true;
		}

		return false;
	}

	/**
	 * Posts a status code as a RESULT_MSG for operation what. It is called from worker and poll
	 * threads, and the handler moves delivery onto its own thread.
	 */
	private void sendMsg(int status, int what) {
		if (isCallBackNULL(what)) {
			return;
		}
		int iStatus = status;
		if (isDebug) {
			Log.i(TAG, "iStatus=" + iStatus);
		}
		Message msg = Message.obtain();
		msg.arg1 = RESULT_MSG;
		msg.what = what;
		// Autoboxed to Integer; the handler reads it back through toString and parseInt.
		msg.obj = iStatus;
		handler.sendMessage(msg);
	}

	/**
	 * Posts the final RESULT_COMPLETE message and chooses what goes into obj by operation. Enroll
	 * and verify get a Boolean, capture gets the template bytes or null, and identification gets a
	 * {userId, userName} array or null. Arguments an operation does not use are ignored.
	 */
	private void onComplete(boolean success, String userId, String userName,
			byte[] tzImage, int status, int what) {
		if (isDebug) {
			Log.i(TAG, "---------onComplete-------------");
		}

		if (isCallBackNULL(what)) {
			return;
		}

		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = RESULT_COMPLETE;
		msg.arg2 = status;

		switch (what) {
		case iENROLLL:
			msg.obj = success;
			break;
		case iPTCAPTURE:
			msg.obj = tzImage;
			break;
		case iIDENTIFICATION:
			if (success) {
				String[] userInfo = new String[2];
				userInfo[0] = userId;
				userInfo[1] = userName;
				msg.obj = userInfo;
			} else {
				msg.obj = null;
			}
			break;
		case iTEMPLATEVERIFY:
			msg.obj = success;
			break;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Double-checked creation inside an already synchronized method. The first call builds the
	 * configuration and can throw ConfigurationException, which leaves single null so that a later
	 * call tries again.
	 */
	public static synchronized FingerprintWithMorpho getInstance()
			throws ConfigurationException {
		if (single == null) {
			synchronized (FingerprintWithMorpho.class) {
				if (single == null) {
					single = new FingerprintWithMorpho();
				}
			}
		}
		return single;
	}

	protected FingerprintWithMorpho() throws ConfigurationException {
		this.config = DeviceConfiguration.builderFingerprintConfiguration();
	}

	/**
	 * Every device call in this class goes through here, so a subclass can supply a different
	 * DeviceAPI.
	 */
	protected DeviceAPI getDeviceAPI() {
		return DeviceAPI.getInstance();
	}

	/**
	 * Thin wrappers over the native calls. Each returns the raw reply bytes, which the callers
	 * parse for a status.
	 */
	private byte[] MorphoVerifyPKComp(char identifier, byte[] template,
			int temSize) {
		return getDeviceAPI().MorphoVerifyPKComp(identifier, template, temSize);
	}

	private byte[] morphoCapturePKComp(char identifier, char useQualitySocre) {
		return getDeviceAPI().MorphoCapturePKComp(identifier, useQualitySocre);
	}

	private byte[] morphoCapture(char identifier, char useQualitySocre) {
		return getDeviceAPI().MorphoCapture(identifier, useQualitySocre);
	}

	// 添加指纹
	private int morphoEnroll(int userId, String userName, char identifier,
			String imageDir, String imageName) {
				
		// Builds length-prefixed char arrays in which the first char holds the count and the
		// characters follow. For userId 42 the text is "42", giving {2, '4', '2'}; the name "Ann"
		// gives {3, 'A', 'n', 'n'}.
		char[] userId_value = (userId+"").toCharArray();

		char[] data = userName.toCharArray();
		char[] charUsers = new char[userId_value.length + 1];
		char[] charData = new char[data.length + 1];

		charUsers[0] = (char) (userId_value.length);
		for (int i = 0; i < userId_value.length; i++) {
			charUsers[i + 1] = userId_value[i];
		}

		charData[0] = (char) (data.length);
		for (int i = 0; i < data.length; i++) {
			charData[i + 1] = data[i];
		}

		int iRet =-1;
		// The image is saved only when both the directory and the file name are non-empty. In that
		// case the path is joined with the platform separator and flag 1 is sent; otherwise an
		// empty path goes with flag 0.
		boolean saveImage = imageDir!=null && imageDir.length()>0 && imageName!=null && imageName.length()>0;
		if(saveImage){
			iRet = getDeviceAPI().MorphoEnroll(identifier, charUsers, charData, imageDir + File.separator + imageName, 1);
		}else{
			//No save image
			iRet = getDeviceAPI().MorphoEnroll(identifier, charUsers, charData, "", 0);
		}
		
		if (iRet == 0) {
			Log.i(TAG, "morphoEnroll() succ");
		} else {
			Log.i(TAG, "morphoEnroll() err:" + iRet);
		}
		
		// 0 means success; other values are module status codes that getStatusMsg can describe.
		return iRet;
	}

	private boolean morphoCancel() {
		if (getDeviceAPI().MorphoCancel() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Parses the identify reply: four status bytes, then, on status 0, a one-byte user length, the
	 * user bytes, a one-byte name length and the name bytes. With user length 3, the user occupies
	 * indexes 5 to 7, the name length sits at index 8 and the name starts at 9. Returns {user,
	 * name} on success or a one-element array holding the status as text, and identify tells the
	 * two apart by length.
	 */
	private String[] morphoIdentify(char identifier) {
		if (isDebug) {
			Log.i(TAG, "morphoIdentify() begin");
		}
		byte[] bRet = getDeviceAPI().MorphoIdentify(identifier);
		if (isDebug) {
			Log.i(TAG, "morphoIdentify() end");
		}

		byte[] iStatus = Arrays.copyOfRange(bRet, 0, 4);
		int nStatus = StringUtility.bytesToInt(iStatus);
		if (nStatus == 0) {
			// & 0xff reads the length byte as 0 to 255 rather than as a signed value.
			int usersSize = bRet[4] & 0xff;
			byte[] user = Arrays.copyOfRange(bRet, 5, 5 + usersSize);

			int dataSize = bRet[5 + usersSize] & 0xff;
			byte[] data = Arrays.copyOfRange(bRet, 6 + usersSize, 6 + usersSize
					+ dataSize);

			char[] charUser = StringUtility.bytesTochars(user, user.length);
			char[] charData = StringUtility.bytesTochars(data, data.length);
			String[] userInfo = new String[2];
			userInfo[0] = new String(charUser);
			userInfo[1] = new String(charData);
			if (isDebug) {
				Log.i(TAG, "morphoIdentify() ok");
			}
			return userInfo;
		} else {
			Log.i(TAG, "morphoIdentify() err:" + nStatus);
			return new String[] { String.valueOf(nStatus) };
		}
	}

	/**
	 * Increments and wraps above 255. Every caller first sets mCount to 0xFF, so 0xFF + 1 = 256
	 * exceeds 255 and the identifier returned is 0.
	 */
	private synchronized char getCount() {
		mCount++;
		if (mCount > 255) {
			mCount = 0;
		}
		return mCount;
	}

	/**
	 * Used by TimeoutThread to end a blocking device call once time runs out; returns true only
	 * when the device returns 0.
	 */
	private boolean morphoStop() {
		if (getDeviceAPI().MorphoStop() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each setter replaces the callback used by later handler deliveries; passing null silences
	 * that operation.
	 */
	public void setPtCaptureCallBack(PtCaptureCallBack callback) {
		this.ptCaptureCallBack = callback;
	}

	public void setTemplateVerifyCallBack(TemplateVerifyCallBack callback) {
		this.templateVerifyCallBack = callback;
	}

	public void setPtEnrollCallBack(EnrollCallBack callback) {
		this.enrollCallBack = callback;
	}

	public void setIdentificationCallBack(IdentificationCallBack callback) {
		this.identificationCallBack = callback;
	}

	/**
	 * 采集特征
	 */
	private class PtCaptureThread extends Thread {
		/**
		 * The quality-score choice stored as 1 or 0, the form the native capture call takes.
		 */
		char captureFlag = (char) 0;
		/**
		 * Written by captureTemplate and reported as the completion status.
		 */
		int resultStatus = RESULT_STATUS_FAILURE;

		private byte[] captureTemplate(char useQualityScore) {
			byte[] bTemplate;
			int nSize;
			int nRet;
			// Reset so that getCount yields identifier 0.
			mCount = 0xFF;
			byte[] temp = morphoCapture(getCount(), useQualityScore);
			// Reply layout: four status bytes, four size bytes, then the template. For a size of
			// 500, the template is bytes 8 to 507.
			nRet = StringUtility.bytesToInt(Arrays.copyOfRange(temp, 0, 4));
			if (nRet >= 0) {
				if (nRet == 0) {
					bTemplate = Arrays.copyOfRange(temp, 4, 8);
					nSize = StringUtility.bytesToInt(bTemplate);
					bTemplate = Arrays.copyOfRange(temp, 8, 8 + nSize);
					resultStatus = RESULT_STATUS_SUCCESS;
					sendMsg(0, iPTCAPTURE);
					return bTemplate;
				} else {
					// Both positive and negative statuses end in failure, but the raw code is
					// still sent so the callback can show its text.
					resultStatus = RESULT_STATUS_FAILURE;
					sendMsg(nRet, iPTCAPTURE);
					return null;
				}
			} else {
				resultStatus = RESULT_STATUS_FAILURE;
				sendMsg(nRet, iPTCAPTURE);
				return null;
			}
		}

		private PtCaptureThread(boolean useQualityScore) {
			resultStatus = RESULT_STATUS_FAILURE;
			if (useQualityScore) {
				captureFlag = 1;
			} else {
				captureFlag = 0;
			}
		}

		@Override
		public void run() {
			// The poll thread starts before the blocking capture, so finger-status changes reach
			// the callback while the device waits.
			new MessagePollThread(iPTCAPTURE).start();// morphoMessage
			// The timeout is optional, and 0 (the default) waits until the device returns.
			// TimeoutThread is built here, on this worker, so it watches this thread.
			if (timeOut > 0) {
				new TimeoutThread(timeOut).start();
			}
			byte[] tzImage = captureTemplate(captureFlag);
			if (tzImage == null) {
				onComplete(false, "", "", tzImage, resultStatus, iPTCAPTURE);
			} else {
				onComplete(true, "", "", tzImage, resultStatus, iPTCAPTURE);
			}

			// Clearing the flag stops the poll and timeout threads and allows the next start call;
			// every worker ends this way.
			runing = false;
		}
	}

	/**
	 * 采集特征（PKComp）
	 */
	private class PtCapturePKCompThread extends Thread {
		char captureFlag = (char) 0;
		int resultStatus = RESULT_STATUS_FAILURE;

		/**
		 * Same flow and reply layout as PtCaptureThread.captureTemplate, but it uses the PKComp
		 * capture call.
		 */
		private byte[] captureTemplatePKComp(char useQualityScore) {
			byte[] bTemplate;
			int nSize;
			int nRet;
			mCount = 0xFF;
			byte[] temp = morphoCapturePKComp(getCount(), useQualityScore);
			nRet = StringUtility.bytesToInt(Arrays.copyOfRange(temp, 0, 4));
			if (nRet >= 0) {
				if (nRet == 0) {
					bTemplate = Arrays.copyOfRange(temp, 4, 8);
					nSize = StringUtility.bytesToInt(bTemplate);
					bTemplate = Arrays.copyOfRange(temp, 8, 8 + nSize);
					resultStatus = RESULT_STATUS_SUCCESS;
					sendMsg(0, iPTCAPTURE);
					return bTemplate;
				} else {
					resultStatus = RESULT_STATUS_FAILURE;
					sendMsg(nRet, iPTCAPTURE);
					return null;
				}
			} else {
				resultStatus = RESULT_STATUS_FAILURE;
				sendMsg(nRet, iPTCAPTURE);
				return null;
			}
		}

		private PtCapturePKCompThread(boolean useQualityScore) {
			resultStatus = RESULT_STATUS_FAILURE;
			if (useQualityScore) {
				captureFlag = 1;
			} else {
				captureFlag = 0;
			}
		}

		@Override
		public void run() {
			new MessagePollThread(iPTCAPTURE).start();// morphoMessage
			if (timeOut > 0) {
				new TimeoutThread(timeOut).start();
			}
			byte[] tzImage = captureTemplatePKComp(captureFlag);
			if (tzImage == null) {
				onComplete(false, "", "", tzImage, resultStatus, iPTCAPTURE);
			} else {
				onComplete(true, "", "", tzImage, resultStatus, iPTCAPTURE);
			}

			runing = false;
		}
	}

	/**
	 * 验证模板指纹采集
	 */
	class TemplateVerifyThread extends Thread {

		byte[] template = null;

		public TemplateVerifyThread(byte[] template) {
			this.template = template;
		}

		@Override
		public void run() {
			new MessagePollThread(iTEMPLATEVERIFY).start();// morphoMessage
			if (timeOut > 0) {
				new TimeoutThread(timeOut).start();
			}
			if (verify(template)) {
				onComplete(true, "", "", null, RESULT_STATUS_SUCCESS,
						iTEMPLATEVERIFY);
			} else {
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE,
						iTEMPLATEVERIFY);
			}

			runing = false;
		}

		/**
		 * The whole reply is read as one status integer, which is forwarded to messageInfo first;
		 * only 0 counts as verified.
		 */
		private boolean verify(byte[] template) {
			mCount = 0xFF;
			byte[] temp = MorphoVerifyPKComp(getCount(), template,
					template.length);
			int iStatus = StringUtility.bytesToInt(temp);
			sendMsg(iStatus, iTEMPLATEVERIFY);
			if (iStatus == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 登记指纹
	 */
	class EnrollThread extends Thread {
		/**
		 * The defaults -1 and an empty name fail the check in run. Empty imageDir and imageName
		 * select enrollment without saving an image.
		 */
		int userId = -1;
		String userName = "";
		
		String imageDir = "";
		String imageName = "";

		private EnrollThread(int userId, String userName) {
			this.userId = userId;
			this.userName = userName;
		}
		
		private EnrollThread(int userId, String userName,String imageDir,
				String imageName) {
			this.userId = userId;
			this.userName = userName;
			this.imageDir = imageDir;
			this.imageName = imageName;
		}

		/**
		 * Returns true only for status 0. The status is always forwarded as a message first, so a
		 * rejection such as an already-enrolled user still reaches messageInfo.
		 */
		private boolean MorphoEnroll(String imageDir,
				String imageName) {
			int iStatus;
			mCount = 0xFF;
			iStatus = morphoEnroll(userId, userName, getCount(),
					imageDir, imageName);
			sendMsg(iStatus, iENROLLL);
			if (iStatus < 0) {
				return false;
			} else {
				if (iStatus == 0) {
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		public void run() {
			// Invalid input is rejected before any device call or helper thread starts: code 203
			// is posted, then a failed completion. runing is cleared here because the normal end
			// of run is skipped.
			if (userId < 0 || userName.isEmpty()) {
				sendMsg(203, iENROLLL);
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
				runing = false;
				return;
			}

			new MessagePollThread(iENROLLL).start();// morphoMessage
			if (timeOut > 0) {
				new TimeoutThread(timeOut).start();
			}

			if (MorphoEnroll(imageDir,
					imageName)) {
				onComplete(true, "", "", null, RESULT_STATUS_SUCCESS, iENROLLL);
			} else {
				onComplete(false, "", "", null, RESULT_STATUS_FAILURE, iENROLLL);
			}

			runing = false;
		}
	}

	/**
	 * 识别指纹
	 */
	class IdentificationThread extends Thread {
		@Override
		public void run() {

			// Started first so that status updates flow while morphoIdentify blocks.
			new MessagePollThread(iIDENTIFICATION).start();// morphoMessage

			if (timeOut > 0) {
				new TimeoutThread(timeOut).start();
			}

			String[] userInfo = identify();

			if (isDebug) {
				Log.i(TAG, "getData()执行完成");
			}

			// identify returns null for every failure, so any error is reported as
			// RESULT_STATUS_NO_MATCH; the actual code has already gone to messageInfo.
			if (userInfo == null) {
				onComplete(false, "", "", null, RESULT_STATUS_NO_MATCH,
						iIDENTIFICATION);
			} else {
				onComplete(true, userInfo[0], userInfo[1], null,
						RESULT_STATUS_SUCCESS, iIDENTIFICATION);
			}

			runing = false;

		}

		public String[] identify() {
			mCount = 0xFF;

			String[] userInfo = morphoIdentify(getCount());
			

			if (userInfo.length == 2) {
				if (isDebug) {
					Log.i(TAG, "ThreadIdentification 11");
				}
				sendMsg(0, iIDENTIFICATION);
				return userInfo;
			} else {
				if (isDebug) {
					Log.i(TAG, "ThreadIdentification 22");
				}
				// The one-element array holds the module's status as text, which is parsed back
				// here to send to messageInfo.
				sendMsg(Integer.parseInt(userInfo[0]), iIDENTIFICATION);
				return null;
			}
		}
	}

	/**
	 * 状态消息线程
	 */
	private class MessagePollThread extends Thread {
		int messageType = iPTCAPTURE;

		public MessagePollThread(int messageType) {
			this.messageType = messageType;
		}

		@Override
		public void run() {
			// status starts at 0, so an initial reading of 0 is not reported. Readings of -1 are
			// ignored, and a code is sent only when it differs from the last one sent; for
			// example, readings of 100, 100, 107 post 100 and then 107.
			int status = 0;
			int isstatus;
			while (runing) {
				if ((isstatus = getDeviceAPI().MorphoFingerMessage()) != -1
						&& status != isstatus) {
					status = isstatus;
					sendMsg(status, messageType);
					if (isDebug) {
						Log.i(TAG, "MorphoMessage  isstatus=" + status);
					}
				}
				try {
					// Polls every 20 ms, so the loop ends within about one period after runing is
					// cleared.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 超时后停止采集线程
	 */
	private class TimeoutThread extends Thread {
		/**
		 * startTime and owner are taken when the object is built, which happens inside the
		 * worker's run. The clock therefore starts with the operation, and owner is that worker.
		 */
		int timeoutMillis = 0;// 超时时间（毫秒）
		long startTime = System.currentTimeMillis();
		Thread owner = Thread.currentThread();// 创建本线程的采集线程

		public TimeoutThread(int timeOut) {// 超时时间（秒）
			// Converts seconds to milliseconds: setTimeOut(10) gives 10000.
			this.timeoutMillis = timeOut * 1000;
		}

		@Override
		public void run() {
			if (isDebug) {
				Log.i(TAG, "开始超时时间线程 runing=" + runing);
			}
			// Stops watching when the operation finishes (runing is cleared) or the worker thread
			// has died. Otherwise it checks every 50 ms and calls morphoStop once the elapsed time
			// exceeds the limit.
			while (runing && owner.isAlive()) {
				long endTime = System.currentTimeMillis();
				if (endTime - startTime > timeoutMillis) {
					if (isDebug) {
						Log.i(TAG, "已经超时停止采集TimeOutThread====>  stopPtCapture=");
					}
					morphoStop();
					return;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isDebug) {
				Log.i(TAG, "指纹采集成功,停止超时时间线程 runing=" + runing);
			}
		}
	}

	/*
	 * Public APIs
	 */
	/**
	 * <p>
	 * init
	 * <p>
	 *
	 * @return true : SUCCESS, false = FAILED
	 */
	public synchronized boolean init() {
		// Opens the device named by the configuration on its UART, passing 9600. On a 0 return it
		// powers the module on and waits 1.5 seconds before returning true.
		int ret = getDeviceAPI().MorphoFingerInit(
				this.config.getDeviceName(), this.config.getUart(), 9600);
		if (ret == 0) {
			Log.i(TAG, "initMorpho() succ");
			setPowerOn(true);
			try {
				// The pause runs while this object's lock is held, so other synchronized methods
				// wait for it as well.
				Thread.currentThread().sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			Log.i(TAG, "initMorpho() err:" + ret);
			return false;
		}
	}

	/**
	 * <p>
	 * free
	 * <p>
	 *
	 * @return true : SUCCESS, false = FAILED
	 */
	public boolean free() {
		// Releases the device and marks power off only on a 0 return; any other code leaves the
		// power state unchanged.
		int ret = getDeviceAPI().MorphoFingerFree(this.config.getDeviceName());
		if (ret == 0) {
			Log.i(TAG, "free() succ");
			setPowerOn(false);
			return true;
		} else {
			Log.i(TAG, "free() err:" + ret);
			return false;
		}
	}

	/**
	 * <p>
	 * Fingerprint collection
	 * <p>
	 *
	 * @param boolean useQualityScore :true UseQualityScore ,false no
	 *        UseQualityScore
	 */
	public void startPtCapture(boolean useQualityScore) {
		if (isDebug) {
			Log.i(TAG, "StartPtCapture =>runing=" + runing);
		}
		// If an operation is already running, a second start posts 202 to the capture callback
		// instead of launching another worker.
		if (runing) {
			sendMsg(202, iPTCAPTURE);
		} else {
			runing = true;
			new PtCaptureThread(useQualityScore).start();
		}
	}

	/**
	 * <p>
	 * Fingerprint collection
	 * <p>
	 *
	 * @param boolean useQualityScore :true UseQualityScore ,false no
	 *        UseQualityScore
	 */
	public void startPtCapturePKComp(boolean useQualityScore) {
		if (isDebug) {
			Log.i(TAG, "StartPtCapture =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iPTCAPTURE);
		} else {
			runing = true;
			new PtCapturePKCompThread(useQualityScore).start();
		}
	}

	/**
	 * <p>
	 * stopPtCapture Fingerprint collection
	 * <p>
	 *
	 * @return always false
	 */
	@Deprecated
	public boolean stopPtCapture() {
		return false;
	}

	/**
	 * <p>
	 * Fingerprint template verification
	 * <p>
	 *
	 * @param template the fingerprint to verification
	 * @param size must be 0, otherwise failure is reported
	 */
	public synchronized void startTemplateVerify(byte[] template, int size) {
		if (isDebug) {
			Log.i(TAG, "StartTemplateVerify =>runing=" + runing);
		}
		// size is not used for the device call. Any non-zero value posts 203 and nothing runs, so
		// callers pass 0 and the template's own length is sent.
		if (size != 0) {
			sendMsg(203, iTEMPLATEVERIFY);
		} else {
			if (runing) {
				sendMsg(202, iTEMPLATEVERIFY);
			} else {
				runing = true;
				new TemplateVerifyThread(template).start();
			}
		}
	}

	/**
	 * <p>
	 * Fingerprint add
	 * <p>
	 *
	 * @param userID
	 *            用户编号
	 * @param userName
	 *            用户名称
	 */
	public void startEnroll(int userID, String userName) {
		if (isDebug) {
			Log.i(TAG, "startEnroll =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iENROLLL);
		} else {
			runing = true;
			new EnrollThread(userID, userName).start();
		}
	}
	
	/**
	 * 登记指纹并把指纹图像保存为 imageDir 目录下的 wsq 文件 imageName
	 */
	public void startEnroll(int userID,String userName,String imageDir,String imageName) throws IOException{
		
		if (isDebug) {
			Log.i(TAG, "startEnroll =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iENROLLL);
			return;
		}
		
		// These checks run before runing is set, so a thrown IllegalArgumentException leaves the
		// module free. The name must end with .wsq, a missing directory is created with mkdirs,
		// and a path that still is not a directory is rejected.
		if(imageDir==null || imageDir.length()==0 || imageName==null || imageName.length()==0){
			throw new IllegalArgumentException("invalid directory or invalid imgName!");
		}
		if(!imageName.endsWith(".wsq")){
			throw new IllegalArgumentException("The image format must be wsq!");
		}
		File folder = new File(imageDir);
		if(!folder.exists()){
			folder.mkdirs();
		}
		if(!folder.isDirectory()){
			throw new IllegalArgumentException("invalid directory!");
		}
		
		runing = true;
		new EnrollThread(userID, userName, imageDir, imageName).start();
	}

	/**
	 * <p>
	 * stopEnroll Fingerprint add stop
	 * <p>
	 *
	 * @return always false
	 */
	@Deprecated
	public boolean stopEnroll() {
		return false;
	}

	/**
	 * <p>
	 * Fingerprint recognition
	 * <p>
	 */
	public void startIdentification() {
		if (isDebug) {
			Log.i(TAG, "startIdentify =>runing=" + runing);
		}
		if (runing) {
			sendMsg(202, iIDENTIFICATION);
		} else {
			runing = true;
			new IdentificationThread().start();
		}
	}

	/**
	 * <p>
	 * stopIdentification Fingerprint recognition stop
	 * <p>
	 *
	 * @return always false
	 */
	@Deprecated
	public boolean stopIdentification() {

		return false;
	}

	/**
	 * 读取模块名称
	 *
	 * @return 模块名称
	 */
	public synchronized String getMorphoDescriptor() {
		String iSnNo = "";
		byte[] result = getDeviceAPI().MorphoDescriptor();

		// Reply layout: four status bytes, four size bytes, then the text, decoded with the
		// platform default charset. A non-zero status returns an empty string.
		byte[] status = Arrays.copyOfRange(result, 0, 4);
		int Status = StringUtility.bytesToInt(status);
		if (Status == 0) {
			byte[] nsize = Arrays.copyOfRange(result, 4, 8);
			int size = StringUtility.bytesToInt(nsize);
			Status = StringUtility.bytesToInt(status);

			byte[] SnNo = Arrays.copyOfRange(result, 8, size + 8);
			iSnNo = new String(SnNo);
		} 
			
		return iSnNo;
	}

	/**
	 * 用于给模块设置或修改Safran密钥。该命令接收由电源板向闪存写入的Safran密钥
	 *
	 * @param keys
	 * @return -true正确写入密钥，false失败
	 */
	public synchronized boolean setMorphoLoadKs(byte[] keys) {
		if (keys == null || keys.length == 0) {
			return false;
		}
		// Normalizes the key to exactly 24 bytes. Longer input keeps its first 24 bytes, shorter
		// input is zero-padded at the end (16 bytes become 16 plus 8 zeros), and a 24-byte array
		// is passed as it is.
		byte[] mKs = new byte[24];
		if (keys.length > 24) {
			mKs = Arrays.copyOfRange(keys, 0, 24);
		} else if (keys.length < 24) {
			for (int i = 0; i < keys.length; i++) {
				mKs[i] = keys[i];
			}
		} else {
			mKs = keys;
		}
		if (getDeviceAPI().MorphoLoadKs(mKs) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 获取模块的PID/SN ,PID/SN表示（产品ID/序列号）
	 *
	 * @return 模块的PID/SN
	 */
	public synchronized String getMorphoPIDSN() {
		String SN = "";
		// Same reply layout and empty-string result on failure as getMorphoDescriptor.
		byte[] result = getDeviceAPI().MorphoPIDSN();

		byte[] status = Arrays.copyOfRange(result, 0, 4);
		int Status = StringUtility.bytesToInt(status);
		if (Status == 0) {
			byte[] nsize = Arrays.copyOfRange(result, 4, 8);
			int size = StringUtility.bytesToInt(nsize);
			Status = StringUtility.bytesToInt(status);

			byte[] SnNo = Arrays.copyOfRange(result, 8, size + 8);
			SN = new String(SnNo);
		}
		return SN;
	}

	/**
	 * 清空指纹库数据
	 *
	 * @return
	 */
	public synchronized boolean morphoEraseAllBase() {
		// Refused while any operation is running.
		if (runing) {
			return false;
		}
		if (getDeviceAPI().MorphoEraseAllBase() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 读取模块采集图像的安全等级
	 *
	 * @return 0 最低安全等级 1 中等安全等级 2 最高安全等级 Status 错误消息
	 */

	public synchronized int getMorphoSecurityLevel() {
		// Here -1 means the module is busy, not a device status.
		if (runing) {
			return -1;
		}
		return getDeviceAPI().MorphoGetSecurityLevel();
	}

	/**
	 * 设置模块采集图像的安全等级，模块只能用于通过采集图像提取特征值的情况
	 *
	 * @return
	 */
	public synchronized boolean setMorphoSecurityLevel(int securityLevel) {

		if (runing) {
			return false;
		}
		// Only levels 0, 1 and 2 are sent to the device.
		if (securityLevel < 0
				|| securityLevel > 2) {
			return false;
		}

		return getDeviceAPI().MorphoSetSecurityLevel(securityLevel) == 0;
	}

	/**
	 * 错误消息
	 *
	 * @param status
	 * @return
	 */
	public synchronized String getStatusMsg(int status) {

		// Codes 201 to 204 belong to this class: 202 is posted when a start finds the module busy,
		// and 203 for rejected input or a non-zero size. Unknown codes fall through to a generic
		// text that includes the number.
		switch (status) {
		case 0:
			return "success";
		case 6:
			return "Bad fingerprint quality.";
		case -1:
			return "ILV_Init failed";
		case -2:
			return "ILV_AddValue  failed";
		case -3:
			return "ILV Send  failed";
		case -4:
			return "Receive ILV answer  failed";
		case -5:
			return "Analyse ILV failed";
		case -6:
			return "Async_Event failed";
		case -7:
			return "An ILV error occurred, An unexpected error occurred during the execution of the command.";
		case -8:
			return "Authentication or Identification failed.";
		case -9:
			return "Security Protection Triggered";
		case -10:
			return "The database is full";
		case -11:
			return "The database is empty.";
		case -12:
			return "The flash can not be accessed";
		case 248:
			return "User has already been enrolled.";
		case 255:
			return "An unexpected error occurred during the execution of the command.";
		case 252:
			return "UserID is not valid.";
		case 184:
			return "Cryptographic key not found.";
		case 34:
			return "False Finger (or dead finger) suspected.";
		case 35:
			return "Unable to capture the fingerprint because the sensor.";
		case 100:
			return "Processing, please keep finger on the sensor";
		case 101:
			return "User must move his finger up.";
		case 102:
			return "User must move his finger down. ";
		case 103:
			return "User must move his finger to the left. ";
		case 104:
			return "User must move his finger to the right. ";
		case 105:
			return "Finger image is too small. ";
		case 106:
			return "Possible latent fingerprint. The fingerprint detected on the sensor is at the same place as a previous fingerprint acquisition.";
		case 107:
			return "Remove your finger";
		case 108:
			return " The whole finger acquisition is completed with success.";
		case 109:
			return " The finger has been detected by hardware DTPR.";
		case 110:
			return "Processing, please keep finger on the sensor";
		case 201:
			return "stop";
		case 202:
			return "Fingerprint module busy";
		case 203:
			return "failure";
		case 204:
			return "Time Out.";

		default:
			return "Message codes：" + status;
		}

	}

	/**
	 * In seconds; 0 means no TimeoutThread is started. Each worker reads it when it begins, so a
	 * change takes effect on the next operation.
	 */
	private int timeOut = 0;;

	/**
	 * 设置指纹识别超时时间（单位秒）
	 * 
	 * @param timeout
	 *            指纹识别超时时间，不能小于5
	 * @return 如果返回false，说明正在识别中或超时时间小于5，这时调用方法无效
	 */
	public synchronized boolean setTimeOut(int timeout) {
		// Rejected while busy or when below 5 seconds, so this method cannot set the value back to
		// 0.
		if (timeout < 5 || runing) {
			return false;
		}
		timeOut = timeout;
		return true;
	}

	/**
	 * messageInfo receives each status code and its text while the operation runs. onComplete
	 * receives the outcome and, as arg, the RESULT_STATUS value carried in arg2.
	 */
	public interface EnrollCallBack {

		void messageInfo(String messge, int status);

		void onComplete(boolean result, int arg);
	}

	/**
	 * tzImage holds the template bytes on success and is null on failure.
	 */
	public interface PtCaptureCallBack {

		void messageInfo(String messge, int status);

		void onComplete(boolean result, byte[] tzImage, int status);
	}

	public interface TemplateVerifyCallBack {

		void messageInfo(String messge, int status);

		void onComplete(boolean result, int arg);
	}

	/**
	 * On no match, userId is -1, userName is empty and the last argument is
	 * RESULT_STATUS_NO_MATCH.
	 */
	public interface IdentificationCallBack {

		void messageInfo(String messge, int status);

		void onComplete(boolean result, int userId, String userName, int arg);
	}

}

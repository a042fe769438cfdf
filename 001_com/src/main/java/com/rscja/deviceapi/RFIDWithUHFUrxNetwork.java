/*
 * Controls a UHF RFID reader over a network socket. Each device command is built as a byte frame
 * by the shared UHFProtocolParseUrxFromJava parser, sent through SocketManage.sendAndReceive, and
 * its reply is decoded by the matching parse method. Connection state is kept in connectionStatus,
 * which init, free and the Observer callback update() set; command methods check isPowerOn() first
 * and return false, -1 or null without sending if the reader is not CONNECTED. init must succeed
 * before commands work. Continuous reading runs as startInventoryTag, then polling
 * readTagFromBuffer, then stopInventory. Every status change is forwarded to the optional
 * ConnectionStatusCallback.
 */
package com.rscja.deviceapi;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.socket.SocketManage;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IUHFURx;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as an Observer of its own SocketManage, so connection changes the socket reports after init
 * reach update() and overwrite connectionStatus.
 */
public class RFIDWithUHFUrxNetwork extends UhfBase implements IUHFURx, Observer {
	private static final String TAG = StringUtility.LOG_TAG_PREFIX + "UHFNetwork";
	/**
	 * Starts as DISCONNECTED and is CONNECTING only while init runs; isPowerOn treats every value
	 * except CONNECTED as not usable.
	 */
	private ConnectionStatus connectionStatus;
	/**
	 * May be null; every place that reports a status checks it first, and
	 * setConnectionStatusCallback replaces it.
	 */
	private ConnectionStatusCallback callback;
	/**
	 * Created once per instance in the constructor and carries all traffic: request/reply
	 * exchanges, raw sends, the inventory tag buffer and connection notifications.
	 */
	private SocketManage socketManage;
	private char[] uhfdata = new char[512];
	/**
	 * Holds the host and port from the last setIPAndPort or init call; init(Context) and
	 * init(String) read their missing values from here.
	 */
	protected DeviceConfiguration config;
	/**
	 * Filled lazily by getDeviceAPI on first use.
	 */
	private DeviceAPI deviceAPI = null;
	/**
	 * Read once at construction, so changing the log setting later does not affect an existing
	 * instance.
	 */
	private boolean DEBUG;
	private UHFProtocolParseUrxFromJava uhfProtocolParse;

	public RFIDWithUHFUrxNetwork() {
		this.connectionStatus = ConnectionStatus.DISCONNECTED;
		this.socketManage = new SocketManage();
		this.DEBUG = LogUtility.isDebug();
		this.uhfProtocolParse = UHFProtocolParseUrxFromJava.getInstance();
		this.config = DeviceConfiguration.builderUrx();
	}

	/**
	 * Proves the remote end speaks the reader protocol by asking for its version. It returns true
	 * only if the reply is non-empty and parses to a non-empty string. init calls it after the
	 * socket opens, so an open socket with a silent or foreign peer is not treated as connected.
	 */
	private boolean isCheackConnect() {
		String v = null;
		byte[] sendData = uhfProtocolParse.getVersionSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {
			v = uhfProtocolParse.parseVersionData(ret);
			if (this.DEBUG) {
				Log.d(TAG, "isCheackConnect v=" + v);
			}

			if (v != null && v.length() != 0) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Uses send rather than sendAndReceive, so no reply frame is handed to the parser and
	 * parseStartInventoryTagData alone decides the outcome. socketManage.startInventory is called
	 * only when that result is true, so a failed start leaves the socket out of inventory mode.
	 * The method returns false if the reader is not connected or the send fails.
	 */
	private synchronized boolean startInventoryTag(int filterOnePara_flagM,
			int filterTwoPara_flagA, int energyModePara) {
		if (!isPowerOn())
			return false;

		byte[] sendData = uhfProtocolParse.getStartInventoryTagSendData();

		if (!socketManage.send(sendData)) {
			return false;
		}

		boolean ret = uhfProtocolParse.parseStartInventoryTagData(null);

		if (this.DEBUG)
			Log.d(TAG, "startInventory() err :" + ret);

		if (ret) {
			socketManage.startInventory();
		}

		return ret;
	}

	/**
	 * CONNECTING counts as not connected, so commands issued while init is still trying fail
	 * immediately.
	 */
	private boolean isPowerOn() {
		if (this.connectionStatus == ConnectionStatus.CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the DeviceAPI instance on first call and returns the same one on later calls.
	 */
	protected DeviceAPI getDeviceAPI() {
		if (deviceAPI == null) {
			deviceAPI = DeviceAPI.getInstance();
		}
		return deviceAPI;
	}

	/**
	 * Only stores the values and does not connect. They are used by the next init(Context), and
	 * they take no effect on a live connection until free and init run again.
	 */
	public synchronized void setIPAndPort(String ip, int port) {
		config.setPort(port);
		config.setIP(ip);
	}

	/**
	 * Pairs the given host with whatever port config currently holds.
	 */
	public synchronized boolean init(String ip) {
		return init(ip, config.getPort());
	}

	@Override
	public boolean init(Context context) {
		return init(config.getIP(), config.getPort());
	}

	/**
	 * Returns true at once if already CONNECTED, even when host or port differ from the current
	 * link. It throws IllegalArgumentException for a null host or a port below 1. It then makes at
	 * most two attempts, each one a socket connect, a one-second pause and a version check. For
	 * example, if the first connect succeeds but the version reply is empty, the socket is closed
	 * and the second attempt starts.
	 */
	public synchronized boolean init(String host, int port) {
		if (this.connectionStatus == ConnectionStatus.CONNECTED) {
			Log.d(TAG, "already connected!");
			return true;
		}

		if (host == null || port < 1)
			throw new IllegalArgumentException();

		// While the observer is detached, socket notifications raised by the connect and
		// disconnect calls below do not reach update(), so the CONNECTING state set here is not
		// overwritten during the attempts.
		socketManage.removeObserver(this);

		config.setPort(port);
		config.setIP(host);

		// Listeners see CONNECTING before any network work starts, then exactly one of CONNECTED
		// or DISCONNECTED when the method ends.
		this.connectionStatus = ConnectionStatus.CONNECTING;

		if (this.callback != null) {
			this.callback.getStatus(this.connectionStatus, null);
		}

		for (int n = 1; n <= 2; ++n) {
			boolean result = socketManage.connect(host, port);

			if (this.DEBUG) {
				Log.d(TAG, "init host=" + host + ", port=" + port + ">>result=" + result);
			}

			if (result) {
				// init is synchronized, so other synchronized methods on this instance wait
				// through this pause. Each successful connect therefore takes at least one second.
				SystemClock.sleep(1000);
				result = isCheackConnect();

				if (result) {
					this.connectionStatus = ConnectionStatus.CONNECTED;
					if (this.callback != null) {
						this.callback.getStatus(this.connectionStatus, null);
					}

					// Re-attached only after connectionStatus is CONNECTED, so later socket
					// notifications can move it to DISCONNECTED.
					socketManage.addObserver(this);
					return result;
				}
			}

			// Closes the socket after a failed connect or failed version check, so the next
			// attempt, or the final failure, starts from a closed socket.
			socketManage.disconnect();

		}

		// Reached only after both attempts fail.
		this.connectionStatus = ConnectionStatus.DISCONNECTED;
		if (this.callback != null) {
			this.callback.getStatus(this.connectionStatus, null);
		}

		// Re-attached on failure too, so the instance keeps observing the socket for a later init.
		socketManage.addObserver(this);
		return false;
	}

	/**
	 * Always returns true and always reports DISCONNECTED to the callback, even when no connection
	 * was open.
	 */
	@Override
	public synchronized boolean free() {

		// Inventory is stopped before the socket is closed because stopInventory sends its stop
		// frame over that socket.
		if (isWorking()) {
			stopInventory();
		}

		socketManage.disconnect();

		this.connectionStatus = ConnectionStatus.DISCONNECTED;
		if (this.callback != null) {
			this.callback.getStatus(this.connectionStatus, null);
		}
		return true;
	}

	/**
	 * Returns null when not connected, when the reply is null or empty, or when the parser yields
	 * null.
	 */
	@Override
	public synchronized String getVersion() {
		String versionString = null;

		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getVersionSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			versionString = uhfProtocolParse.parseVersionData(ret);

			if (this.DEBUG)
				Log.d(TAG, "getVersion() vesionString:" + versionString);

		}

		return versionString;
	}

	/**
	 * Returns -1 when not connected or when no reply arrives; otherwise it returns whatever
	 * parseGetPowerData produces.
	 */
	@Override
	public synchronized int getPower() {
		int power = -1;

		if (!isPowerOn()) {
			return power;
		}

		byte[] sendData = uhfProtocolParse.getPowerSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {
			power = uhfProtocolParse.parseGetPowerData(ret);

			if (this.DEBUG)
				Log.d(TAG, "getPower() err :" + power);

		}

		return power;

	}

	/**
	 * The power value is passed to the frame builder unchecked, so range checking is left to the
	 * parser and the device.
	 */
	@Override
	public synchronized boolean setPower(int power) {
		boolean result = false;

		if (!isPowerOn()) {
			return result;
		}

		byte[] sendData = uhfProtocolParse.setPowerSendData(power);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			result = uhfProtocolParse.parseSetPowerData(ret);
			if (this.DEBUG)
				Log.d(TAG, "setPower() err :" + result);
		}

		return result;
	}

	/**
	 * Returns -1 when not connected or when no reply arrives; otherwise it returns the parser's
	 * decoded mode.
	 */
	@Override
	public synchronized int getFrequencyMode() {
		int power = -1;

		if (!isPowerOn()) {
			return power;
		}

		byte[] sendData = uhfProtocolParse.getFrequencyModeSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {
			power = uhfProtocolParse.parseGetFrequencyModeData(ret);

			if (this.DEBUG)
				Log.d(TAG, "getFrequencyMode() err :" + power);

		}
		return power;
	}

	/**
	 * Byte overload of setFrequencyMode(int); both overloads use the same frame builder name and
	 * the same reply parser.
	 */
	public synchronized boolean setFrequencyMode(byte frequencyMode) {
		boolean result = false;

		if (!isPowerOn()) {
			return result;
		}

		byte[] sendData = uhfProtocolParse.setFrequencyModeSendData(frequencyMode);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			result = uhfProtocolParse.parseSetFrequencyModeData(ret);
			if (this.DEBUG)
				Log.d(TAG, "setFrequencyMode() err :" + result);
		}

		return result;
	}

	/**
	 * Calls the private start routine with arguments 0x00, 0x00 and 6.
	 */
	@Override
	public synchronized boolean startInventoryTag() {
		return startInventoryTag(0x00, 0x00, 6);
	}


	/**
	 * Makes no device round-trip and does no connection check. It reads from the tag buffer that
	 * socketManage fills while inventory runs.
	 */
	@Override
	public synchronized UHFTAGInfo readTagFromBuffer() {
		return socketManage.readTag();
	}

	/**
	 * Sends the stop frame with sendRaw, which waits for no reply, then clears the socket's
	 * inventory flag. It returns true whether or not the reader is connected.
	 */
	@Override
	public synchronized boolean stopInventory() {
		byte[] data = uhfProtocolParse.getStopInventorySendData();
		socketManage.sendRaw(data);
		socketManage.stopRunning();
		return true;
	}

	/**
	 * True only while connected and while socketManage reports inventory running, so after a
	 * disconnect it is false even if the socket flag is still set.
	 */
	@Override
	public boolean isWorking() {
		if (!isPowerOn()) {
			return false;
		}
		return socketManage.isRunning();
	}

	/**
	 * Computes the code locally without contacting the reader. A null or empty members list, or a
	 * negative mode, returns null before the mode check. Any other mode besides 0x10, 0x20, 0x30
	 * or 0x40 throws; for example 0x25 throws, while -1 returns null.
	 */
	@Override
	public String generateLockCode(ArrayList<Integer> members, int mode) {
		String ret = null;
		if (members == null || members.size() == 0 || mode < 0) {
			return ret;
		}

		if (mode != 0x10 && mode != 0x20 && mode != 0x30 && mode != 0x40)
			throw new IllegalArgumentException("lockMode error");

		ret = UHFProtocolParseUrxFromJava.getInstance().generateLockCode(members, mode);

		return ret;
	}

	/**
	 * Delegates to the full lockMem with filterHeadSet 0x01, position 0, length 0 and an empty
	 * filter string, and returns its result.
	 */
	@Override
	public synchronized boolean lockMem(String accessPassword, String lockCode) {

		StringUtility.hexString2Chars(accessPassword);

		char[] filterData = new char[1];
		filterData[0] = 0x00;

		StringUtility.hexString2Chars(lockCode);

		boolean result = lockMem(accessPassword, 0x01, 0x00, 0x00, "", lockCode);
		if (result)
			return true;

		if (this.DEBUG)
			Log.d(TAG, "lockMem() err :" + result);
		return false;
	}

	/**
	 * Returns false when not connected or when the reply is null or empty; otherwise parseLockData
	 * decides.
	 */
	@Override
	public boolean lockMem(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, String lockCode) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getLockSendData(accessPassword, filterHeadSet, filterPosSet, filterLenSet, filterData, lockCode);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			boolean result = uhfProtocolParse.parseLockData(ret);
			if (this.DEBUG)
				Log.d(TAG, "lockMem() err :" + result);
			return result;
		}

		return false;

	}

	/**
	 * The int arguments cast to char keep only their low 16 bits, so a value such as 0x10001
	 * reaches the frame builder as 1.
	 */
	@Override
	public boolean uhfGBTagLock(String password, int filterQueryHead, int filterOffSet, int filterQueryLength, String filterQueryData, int lockArea, int lockType, int sessionTarget) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.GBTagLockSendData(password, (char) filterQueryHead, filterOffSet, filterQueryLength, filterQueryData,
				(char) lockArea, (char) lockType, (char) sessionTarget);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			boolean result = uhfProtocolParse.parseGBTagLockData(ret);
			if (this.DEBUG)
				Log.d(TAG, "uhfGBTagLock() err :" + result);
			return result;
		}

		return false;
	}

	/**
	 * Fills in filter head 0x01, offset 0, length 0x00 and filter data "00".
	 */
	@Override
	public synchronized boolean uhfGBTagLock(String password, int lockArea, int lockType, int sessionTarget) {
		return uhfGBTagLock(password, 0x01, 0, 0x00, "00", lockArea, lockType, sessionTarget);

	}

	/**
	 * Makes one request/reply exchange. It returns null when not connected or when the reply is
	 * empty; otherwise it returns whatever tag the parser builds.
	 */
	@Override
	public synchronized UHFTAGInfo inventorySingleTag() {

		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getInventorySingleTagSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseInventorySingleTagData(ret);

		}
		return null;
	}

	/**
	 * Returns null for an empty or non-hex password before any connection check. Otherwise it
	 * delegates with filter head 0x01, position 0, length 0 and filter "00".
	 */
	@Override
	public String readData(String accessPassword, int memBank, int startAddr, int wordCnt) {
		if (StringUtility.isEmpty(accessPassword) || !StringUtility.isHexNumberRex(accessPassword)) {
			return null;
		}
		return readData(accessPassword, 0x01, 0, 0, "00", memBank, startAddr, wordCnt);
	}

	/**
	 * Returns null when not connected or when the reply is empty, and otherwise the parser's
	 * string.
	 */
	@Override
	public String readData(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, int memBank, int startAddr, int wordCnt) {
		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getReadSendData(accessPassword, filterHeadSet, filterPosSet, filterLenSet, filterData, memBank, startAddr, wordCnt);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseReadData(ret);

		}
		return null;

	}

	/**
	 * Rejects an empty password or empty data with false. Otherwise it delegates with filter head
	 * 0x01 and filter position 0x20, which differs from the 0 used by readData, with length 0 and
	 * filter "00".
	 */
	@Override
	public boolean writeData(String accessPassword, int memBank, int startAddr, int wordCnt, String data) {
		if (StringUtility.isEmpty(accessPassword) || StringUtility.isEmpty(data)) {
			return false;
		}
		return writeData(accessPassword, 0x01, 0x20, 0, "00", memBank, startAddr, wordCnt, data);

	}

	/**
	 * Returns false when not connected or when there is no reply; otherwise parseWriteData
	 * decides.
	 */
	@Override
	public boolean writeData(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, int memBank, int startAddr,
			int wordCnt, String data) {

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getWriteSendData(accessPassword, filterHeadSet, filterPosSet, filterLenSet, filterData, memBank, startAddr, wordCnt,
				data);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseWriteData(ret);

		}
		return false;
	}

	/**
	 * filterHeadSet, memBank and wordCnt are narrowed to char before framing, which keeps their
	 * low 16 bits.
	 */
	@Override
	public boolean blockWriteData(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, int memBank, int startAddr,
			int wordCnt, String data) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.blockWriteDataSendData(accessPassword, (char) filterHeadSet, filterPosSet, filterLenSet, filterData, (char) memBank,
				startAddr, (char) wordCnt, data);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseBlockWriteData(ret);

		}
		return false;
	}

	/**
	 * Narrows filterHeadSet, memBank and wordCnt to char, like blockWriteData, and returns false
	 * when there is no reply.
	 */
	@Override
	public boolean eraseData(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, int memBank, int startAddr, int wordCnt) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.blockEraseDataSendData(accessPassword, (char) filterHeadSet, filterPosSet, filterLenSet, filterData, (char) memBank,
				startAddr, (char) wordCnt);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseBlockEraseDataData(ret);

		}
		return false;
	}

	/**
	 * Uses the same default filter as readData: head 0x01, position 0, length 0, data "00".
	 */
	@Override
	public boolean eraseData(String accessPassword, int memBank, int startAddr, int wordCnt) {
		return eraseData(accessPassword, 0x01, 0, 0, "00", memBank, startAddr, wordCnt);
	}

	/**
	 * filterBankSet is narrowed to char. The filter is sent to the reader and the method reports
	 * only the parsed acknowledgement.
	 */
	@Override
	public boolean setFilter(int filterBankSet, int filterPosSet, int filterLenSet, String filterData) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setFilterSendData((char) filterBankSet, filterPosSet, filterLenSet, filterData);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetFilterData(ret);

		}
		return false;
	}

	/**
	 * Defaults the filter head to 0x00, unlike the 0x01 used by the read, erase and lock
	 * shortcuts.
	 */
	@Override
	public synchronized boolean killTag(String killPassword) {

		return killTag(killPassword, 0x00, 0x00, 0x00, "00");
	}

	/**
	 * Returns false when not connected or when the reply is empty.
	 */
	@Override
	public boolean killTag(String killPassword, int filterHeadQuery, int filterOffSet, int filterQueryLen, String filterQueryData) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getKillSendData(killPassword, filterHeadQuery, filterOffSet, filterQueryLen, filterQueryData);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseKillData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when no reply arrives; otherwise parseSetProtocolData
	 * decides.
	 */
	@Override
	public synchronized boolean setProtocol(int protocol) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setProtocolSendData(protocol);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetProtocolData(ret);

		}
		return false;
	}

	/**
	 * -1 means not connected or no reply; any other value comes from the parser.
	 */
	@Override
	public synchronized int getProtocol() {
		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = uhfProtocolParse.getProtocolSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseGetProtocolData(ret);

		}
		return -1;
	}

	/**
	 * Scales f by 1000 and truncates toward zero before framing; for example 915.25 becomes
	 * 915250.
	 */
	@Override
	public synchronized boolean setFreHop(float f) {

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setJumpFrequencySendData((int) (f * 1000));

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetJumpFrequencyData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when no reply arrives.
	 */
	@Override
	public synchronized boolean setRFLink(int mode) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setRFLinkSendData(mode);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetRFLinkData(ret);

		}
		return false;
	}

	/**
	 * -1 means not connected or no reply.
	 */
	@Override
	public synchronized int getRFLink() {
		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = uhfProtocolParse.getRFLinkSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseGetRFLinkData(ret);

		}
		return -1;
	}

	/**
	 * true is sent as 1 and false as 0.
	 */
	@Override
	public synchronized boolean setFastID(boolean isSFast) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setFastIdSendData(isSFast ? 1 : 0);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseFastIdData(ret);

		}
		return false;
	}

	/**
	 * Encodes the flag as char 1 or 0 for the frame builder.
	 */
	@Override
	public synchronized boolean setTagFocus(boolean isSFast) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setTagfocusSendData(isSFast ? (char) 1 : (char) 0);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetTagfocusData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when the reply is empty.
	 */
	@Override
	public synchronized boolean setEPCMode() {
		if (!isPowerOn()) {
			return false;
		}
		byte[] sendData = uhfProtocolParse.setEPCModeSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetEPCModeData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when the reply is empty.
	 */
	@Override
	public synchronized boolean setEPCAndTIDMode() {
		if (!isPowerOn()) {
			return false;
		}
		byte[] sendData = uhfProtocolParse.setEPCAndTIDModeSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetEPCAndTIDModeData(ret);

		}
		return false;
	}

	/**
	 * startAddr and wordCnt are passed to the frame builder unchecked.
	 */
	@Override
	public synchronized boolean setEPCAndTIDUserMode(int startAddr, int wordCnt) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setEPCAndTIDUserModeSendData(startAddr, wordCnt);
		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetEPCAndTIDUserModeData(ret);

		}
		return false;
	}

	/**
	 * Sends the query with both char arguments set to 0 and returns the parser's raw byte array,
	 * or null.
	 */
	@Override
	public byte[] getEPCAndTIDUserMode() {
		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getEPCTIDModeSendData((char) 0, (char) 0);
		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseGetEPCTIDModeData(ret);

		}
		return null;
	}

	@Override
	public boolean setEPCAndTIDUserModeEx(int isTid, int isUser, int userStartAddress, int userWordCnt, int userWorkArea) {

		return false;
	}

	/**
	 * -1 means not connected or no reply; otherwise the parser's value is returned.
	 */
	@Override
	public synchronized int getTemperature() {
		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = uhfProtocolParse.getTemperatureSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseTemperatureData(ret);

		}
		return -1;
	}

	@Override
	public boolean uhfBlockPermalock(String accessPassword, int filterHeadSet, int filterPosSet, int filterLenSet, String filterData, int area,
			int blockOffset, int blockRange, int maskScheme, byte[] maskData) {

		if (!isPowerOn()) {
			return false;
		}

		return false;
	}

	/**
	 * With DEBUG on, all fourteen parameters are logged before the connection check, so they
	 * appear even when the call then fails. Each int is narrowed to char for the frame.
	 */
	@Override
	public boolean setGen2(int target, int action, int t, int q, int startQ, int minQ, int maxQ, int dr, int coding, int p, int sel, int session,
			int g, int linkFrequency) {

		if (this.DEBUG) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("target=").append(String.valueOf(target));
			buffer.append(",action=").append(String.valueOf(action));
			buffer.append(",t=").append(String.valueOf(t));
			buffer.append(",q=").append(String.valueOf(q));
			buffer.append(",startQ=").append(String.valueOf(startQ));
			buffer.append(",minQ=").append(String.valueOf(minQ));
			buffer.append(",maxQ=").append(String.valueOf(maxQ));
			buffer.append(",dr=").append(String.valueOf(dr));
			buffer.append(",coding=").append(String.valueOf(coding));
			buffer.append(", p=").append(String.valueOf(p));
			buffer.append(",Sel=").append(String.valueOf(sel));
			buffer.append(",Session=").append(String.valueOf(session));
			buffer.append(",g=").append(String.valueOf(g));
			buffer.append(",linkFrequency=").append(String.valueOf(linkFrequency));

			if (this.DEBUG) {
				Log.d(TAG, buffer.toString());
			}
		}

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setGen2SendData((char) target, (char) action, (char) t, (char) q, (char) startQ, (char) minQ, (char) maxQ,
				(char) dr, (char) coding, (char) p, (char) sel, (char) session, (char) g, (char) linkFrequency);
		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetGen2Data(ret);

		}
		return false;
	}

	/**
	 * Returns null when not connected, when there is no reply, or when the parser returns null.
	 * Otherwise it converts the parsed bytes to chars one-for-one.
	 */
	@Override
	public char[] getGen2() {

		if (this.DEBUG) {
			Log.d(TAG, "GetGen2()=========");
		}

		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getGen2SendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			byte[] data = uhfProtocolParse.parseGetGen2Data(ret);
			if (data == null)
				return null;

			// The log reads the first 14 entries, in the same order as the fourteen setGen2
			// parameters.
			if (this.DEBUG) {
				StringBuilder buffer = new StringBuilder();
				buffer.append("target data[0]=").append(String.valueOf(data[0]));
				buffer.append(",action data[1]=").append(String.valueOf(data[1]));
				buffer.append(",t data[2]=").append(String.valueOf(data[2]));
				buffer.append(",q data[3]=").append(String.valueOf(data[3]));
				buffer.append(",startQ data[4]=").append(String.valueOf(data[4]));
				buffer.append(",minQ data[5]=").append(String.valueOf(data[5]));
				buffer.append(",maxQ data[6]=").append(String.valueOf(data[6]));
				buffer.append(",dr data[7]=").append(String.valueOf(data[7]));
				buffer.append(",coding data[8]=").append(String.valueOf(data[8]));
				buffer.append(", p data[9]=").append(String.valueOf(data[9]));
				buffer.append(",Sel data[10]=").append(String.valueOf(data[10]));
				buffer.append(",Session data[11]=").append(String.valueOf(data[11]));
				buffer.append(",g data[12]=").append(String.valueOf(data[12]));
				buffer.append(",linkFrequency data[13]=").append(String.valueOf(data[13]));

				if (this.DEBUG) {
					Log.d(TAG, buffer.toString());
				}
			}

			return StringUtility.bytesTochars(data, data.length);

		}
		return null;
	}

	@Override
	public synchronized boolean setPwm(int pulseWidth, int period) {
		if (!isPowerOn()) {
			return false;
		}

		return false;
	}

	@Override
	public synchronized int[] getPwm() {
		if (!isPowerOn()) {
			return null;
		}

		return null;
	}

	@Override
	public synchronized boolean setQTPara(boolean isSFast) {
		if (!isPowerOn()) {
			return false;
		}

		return false;
	}

	@Override
	public synchronized int[] getQTPara() {
		if (!isPowerOn()) {
			return null;
		}

		return null;
	}

	/**
	 * Sends the boot-jump frame with argument 1 and returns the parsed acknowledgement.
	 */
	@Override
	public synchronized boolean uhfJump2Boot() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.uhfJump2BootSendData((char) 1);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseUHFJump2BootData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when the reply is empty.
	 */
	@Override
	public synchronized boolean uhfStartUpdate() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.uhfStartUpdateSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseUHFStartUpdateData(ret);

		}
		return false;
	}

	/**
	 * data must be non-null because its length is read before any check. The copy into the packet
	 * also happens before the connection check.
	 */
	@Override
	public synchronized boolean uhfUpdating(byte[] data) {
		// The device always receives a 64-byte packet. A 40-byte chunk is zero-padded in bytes 40
		// to 63, and a 100-byte chunk sends only its first 64 bytes.
		byte[] packet = new byte[64];

		if (data.length < 64) {
			for (int i = 0; i < data.length; i++)
				packet[i] = data[i];
		} else {
			for (int i = 0; i < 64; i++)
				packet[i] = data[i];
		}

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.uhfUpdatingSendData(packet);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseUHFUpdatingData(ret);

		}
		return false;
	}

	/**
	 * Returns false when not connected or when the reply is empty.
	 */
	@Override
	public synchronized boolean uhfStopUpdate() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.UHFStopUpdateSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseUHFStopUpdateData(ret);

		}
		return false;
	}

	/**
	 * -1 means not connected or no reply.
	 */
	@Override
	public synchronized int getCW() {
		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = uhfProtocolParse.getCWSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseGetCWData(ret);

		}
		return -1;
	}

	/**
	 * isOn is narrowed to char before framing.
	 */
	@Override
	public boolean setCW(int isOn) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setCWSendData((char) isOn);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetCWData(ret);

		}
		return false;

	}

	/**
	 * Called by socketManage whenever it reports a connection change; it is not called while init
	 * has the observer detached. It is not synchronized, so it can change connectionStatus while
	 * another thread runs a command. data must be a ConnectionStatus, otherwise the cast throws.
	 */
	@Override
	public void update(Observable observable, Object data) {

		if (this.DEBUG) {
			Log.d(TAG, new StringBuilder("RFIDWithUHFNetworkMT update status=").append(data.toString()).toString());
		}

		// Any state other than CONNECTED counts as disconnected; the callback still gets the reported state
		ConnectionStatus status = (ConnectionStatus) data;
		if (status == ConnectionStatus.CONNECTED) {
			this.connectionStatus = ConnectionStatus.CONNECTED;
		} else {
			this.connectionStatus = ConnectionStatus.DISCONNECTED;
		}

		if (this.callback != null) {
			this.callback.getStatus(status, null);
		}
	}

	/**
	 * Replaces any earlier callback; passing null stops notifications because every caller checks
	 * for null.
	 */
	@Override
	public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
		this.callback = callback;

	}

	/**
	 * Returns the cached state without querying the reader.
	 */
	@Override
	public ConnectionStatus getConnectStatus() {
		return this.connectionStatus;
	}

	@Override
	public int getErrCode() {
		return 0;
	}

	/**
	 * enableBeep and disableBeep differ only in the flag passed to getBeepSendData and share
	 * parseBeepData.
	 */
	@Override
	public boolean enableBeep() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getBeepSendData(true);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseBeepData(ret);

		}
		return false;
	}

	@Override
	public boolean disableBeep() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getBeepSendData(false);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseBeepData(ret);

		}
		return false;
	}

	/**
	 * True only when the parsed status equals 1. A disconnected reader, an empty reply and a
	 * status of 0 all give false, so false does not separate "off" from "unknown".
	 */
	@Override
	public boolean isEnableBeep() {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.getReaderBeepStatusSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			int status = uhfProtocolParse.parseGetReaderBeepStatusData(ret);

			return status == 1 ? true : false;

		}
		return false;
	}

	/**
	 * Entry i of data is the flag for antenna i+1, and only the value 1 enables it. The connection
	 * is checked first; then null or more than 16 entries returns false, and shorter arrays are
	 * treated as zero-padded. For example {1,0,1} produces byte 1 = 0x05 and byte 0 = 0x00, while
	 * a 1 at index 9 sets 0x02 in byte 0.
	 */
	@Override
	public boolean setAnt(byte[] data) {
		if (!isPowerOn()) {
			return false;
		}

		if (data == null || data.length > 16) {
			return false;
		}

		byte[] datanew = new byte[16];
		if (data.length < 16) {
			for (int i = 0; i < data.length; i++)
				datanew[i] = data[i];
		} else {
			// A full 16-entry array is used as is rather than copied.
			datanew = data;
		}

		// Pack the 16 antenna flags into a two-byte mask: antennas 1-8 in byte 1, antennas 9-16 in byte 0
		byte[] dataTemp = new byte[2];
		if (datanew[0] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x01);
		}
		if (datanew[1] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x02);
		}
		if (datanew[2] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x04);
		}
		if (datanew[3] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x08);
		}
		if (datanew[4] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x10);
		}
		if (datanew[5] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x20);
		}
		if (datanew[6] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x40);
		}
		if (datanew[7] == 1) {
			dataTemp[1] = (byte) (dataTemp[1] | 0x80);
		}

		if (datanew[8] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x01);
		}
		if (datanew[9] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x02);
		}
		if (datanew[10] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x04);
		}
		if (datanew[11] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x08);
		}

		if (datanew[12] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x10);
		}
		if (datanew[13] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x20);
		}
		if (datanew[14] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x40);
		}
		if (datanew[15] == 1) {
			dataTemp[0] = (byte) (dataTemp[0] | 0x80);
		}

		// The first argument is fixed at 1, and the two-byte mask is passed second.
		byte[] sendData = uhfProtocolParse.setAntSendData((char) 1, dataTemp);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseSetAntData(ret);

		}
		return false;
	}

	/**
	 * Reverses setAnt's packing. For example, a parsed pair {0x02, 0x05} yields 1 at indexes 0, 2
	 * and 9. It returns null when not connected, when there is no reply, or when the parser gives
	 * fewer than 2 bytes.
	 */
	@Override
	public byte[] getAnt() {
		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getAntSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			byte[] data = uhfProtocolParse.parseGetAntData(ret);

			if (data == null || data.length < 2) {
				return null;
			}

			byte[] result = new byte[16];

			result[0] = (byte) (data[1] & 0x01);
			result[1] = (byte) ((data[1] & 0x02) >> 1);
			result[2] = (byte) ((data[1] & 0x04) >> 2);
			result[3] = (byte) ((data[1] & 0x08) >> 3);
			result[4] = (byte) ((data[1] & 0x10) >> 4);
			result[5] = (byte) ((data[1] & 0x20) >> 5);
			result[6] = (byte) ((data[1] & 0x40) >> 6);
			result[7] = (byte) ((data[1] & 0x80) >> 7);

			result[8] = (byte) (data[0] & 0x01);
			result[9] = (byte) ((data[0] & 0x02) >> 1);
			result[10] = (byte) ((data[0] & 0x04) >> 2);
			result[11] = (byte) ((data[0] & 0x08) >> 3);
			result[12] = (byte) ((data[0] & 0x10) >> 4);
			result[13] = (byte) ((data[0] & 0x20) >> 5);
			result[14] = (byte) ((data[0] & 0x40) >> 6);
			result[15] = (byte) ((data[0] & 0x80) >> 7);

			return result;

		}
		return null;
	}

	/**
	 * time must be 10 to 65535 inclusive or IllegalArgumentException is thrown. That check runs
	 * after the connection check, so a disconnected call returns false without validating time.
	 */
	@Override
	public boolean setAntWorkTime(byte reserved, int time) {
		if (!isPowerOn()) {
			return false;
		}

		if (time < 10 || time > 65535) {
			throw new IllegalArgumentException("WorkTime error !");
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().setAntWorkTimeSendData(reserved, time);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			boolean bret = UHFProtocolParseUrxFromJava.getInstance().parseSetAntWorkTimeReceiveData(ret);

			if (this.DEBUG)
				Log.d(TAG, "setAntWorkTime() err :" + bret);

			return bret;
		}

		return false;
	}

	/**
	 * -1 means not connected or no reply; otherwise the parsed work time is returned.
	 */
	@Override
	public int getAntWorkTime(byte reserved) {

		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().getAntWorkTimeSendData(reserved);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			int value = UHFProtocolParseUrxFromJava.getInstance().parseGetAntWorkTimeReceiveData(ret);

			if (this.DEBUG)
				Log.d(TAG, "getAntWorkTime() result :" + value);

			return value;
		}

		return -1;
	}

	/**
	 * Returns false for a null config or no connection. Only a null reply is rejected here; an
	 * empty reply is passed on to the parser.
	 */
	@Override
	public boolean setDestIP(UhfIpConfig config) {
		if (!isPowerOn() || config == null) {
			return false;
		}

		byte[] cmd = UHFProtocolParseUrxFromJava.getInstance().setReaderDestIpSendData(config);

		byte[] receiveData = socketManage.sendAndReceive(cmd);
		if (receiveData == null)
			return false;

		return UHFProtocolParseUrxFromJava.getInstance().parseSetReaderDestIpData(receiveData);
	}

	/**
	 * Unlike setDestIP, this rejects an empty reply as well as a null one.
	 */
	@Override
	public UhfIpConfig getDestIP() {
		if (!isPowerOn()) {
			return null;
		}

		byte[] cmd = UHFProtocolParseUrxFromJava.getInstance().getReaderDestIpSendData();

		byte[] receiveData = socketManage.sendAndReceive(cmd);

		if (receiveData == null || receiveData.length == 0)
			return null;

		return UHFProtocolParseUrxFromJava.getInstance().parseGetReaderDestIpData(receiveData);
	}

	/**
	 * Like setDestIP, only a null reply is rejected before parsing.
	 */
	@Override
	public boolean setUhfReaderIP(UhfIpConfig config) {
		if (!isPowerOn() || config == null) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setReaderIpSendData(config);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return false;

		return uhfProtocolParse.parseSetReaderIpData(ret);

	}

	/**
	 * Returns null when not connected or when the reply is null or empty.
	 */
	@Override
	public UhfIpConfig getUhfReaderIP() {
		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = uhfProtocolParse.getReaderIpSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			return uhfProtocolParse.parseGetReaderIpData(ret);

		}
		return null;
	}

	/**
	 * workMode is passed unchecked; only a null reply is caught before parsing.
	 */
	@Override
	public boolean setWorkMode(int workMode) {

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().setWorkModeSendData(workMode);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return false;

		return UHFProtocolParseUrxFromJava.getInstance().parseSetWorkModeReceiveData(ret);
	}

	/**
	 * -1 means not connected or a null reply; any other value comes from the parser.
	 */
	@Override
	public int getWorkMode() {

		if (!isPowerOn()) {
			return -1;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().getWorkModeSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return -1;

		return UHFProtocolParseUrxFromJava.getInstance().parseGetWorkModeReceiveData(ret);

	}

	/**
	 * All four timing values go to the frame builder unchecked.
	 */
	@Override
	public boolean setTriggerWorkModePara(int offLineTime, int onLineTime, int sensitivity, int workTime) {

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().setTriggerWorkModeParaSendData(offLineTime, onLineTime, sensitivity, workTime);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return false;

		return UHFProtocolParseUrxFromJava.getInstance().parseSetTriggerWorkModeParaReceiveData(ret);
	}

	/**
	 * Returns null when not connected or on a null reply; otherwise it returns the parser's array.
	 */
	@Override
	public int[] getTriggerWorkModePara() {

		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().getTriggerWorkModeParaSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return null;

		return UHFProtocolParseUrxFromJava.getInstance().parseGetTriggerWorkModeParaReceiveData(ret);
	}

	/**
	 * Reads the reader's IO state using the IO-control query and returns the parser's raw bytes.
	 */
	@Override
	public byte[] getInputStatus() {

		if (!isPowerOn()) {
			return null;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().getIOControlSendData();

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return null;

		return UHFProtocolParseUrxFromJava.getInstance().parseGetIOControlReceiveData(ret);
	}

	/**
	 * Uses the IO-control set frame with its first two arguments fixed at 1 and the given status
	 * as the third.
	 */
	@Override
	public boolean setRelayStatus(byte status) {

		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = UHFProtocolParseUrxFromJava.getInstance().setIOControlSendData((byte) 1, (byte) 1, status);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret == null)
			return false;

		return UHFProtocolParseUrxFromJava.getInstance().parseSetIOControlReceiveData(ret);
	}

	/**
	 * Returns false when not connected or when the reply is empty; otherwise parseSetSoftResetData
	 * decides.
	 */
	@Override
	public boolean softwareReset() {
		if (!isPowerOn()) {
			return false;
		}
		if (this.DEBUG)
			Log.d(TAG, "resetUHFSoft begin");

		byte[] sendData = uhfProtocolParse.getSetSoftResetSendData();
		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			boolean result = uhfProtocolParse.parseSetSoftResetData(ret);

			if (this.DEBUG)
				Log.d(TAG, "resetUHFSoft emd");

			return result;

		} else {

			return false;

		}

	}

	/**
	 * int overload of setFrequencyMode(byte), with the same guards and the same reply parser.
	 */
	@Override
	public synchronized boolean setFrequencyMode(int frequencyMode) {
		if (!isPowerOn()) {
			return false;
		}

		byte[] sendData = uhfProtocolParse.setFrequencyModeSendData(frequencyMode);

		byte[] ret = socketManage.sendAndReceive(sendData);

		if (ret != null && ret.length != 0) {

			boolean result = uhfProtocolParse.parseSetFrequencyModeData(ret);

			if (this.DEBUG)
				Log.d(TAG, "setFrequencyMode() err :" + result);

			return result;

		}

		return false;

	}

	@Override
	public int getEPCAndTIDUserModeEx(int[] isTid, int[] isUser, int[] userStartAddress, int[] userWordCnt) {

		return 0;
	}

}

package com.rscja.deviceapi;

import android.util.Log;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IR2;
import com.rscja.deviceapi.interfaces.IUHF;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RFIDWithUHFBLE extends BluetoothReader implements IUHF, IR2 {

	private final String TAG = "DeviceAPI_RFIDWithUHFBLE";
	private static RFIDWithUHFBLE single = null;

	private List<UHFTAGInfo> TempTagList = null;

	private final char UPDATE_UHF = '\u0001';
	private final char UPDATE_STM32 = '\u0000';
	
	
	private RFIDWithUHFBLE(){
	}
	
    public synchronized static RFIDWithUHFBLE getInstance_2() {
        if (single == null) {
            synchronized (RFIDWithUHFBLE.class) {
                if (single == null) {
                    single = new RFIDWithUHFBLE();
                }
            }
        }
        return single;
    }
    
    public static BluetoothReader getInstance() {
        return (BluetoothReader) getInstance_2();
    }

	@Override
	public String getVersion() {
		byte[] sendData = uhfProtocolParse.getVersionSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseVersionData(inData);
		}
		
		return null;
	}

	@Override
	public int getPower() {
		byte[] sendData = uhfProtocolParse.getPowerSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGetPowerData(inData);
		}
		
		return -1;
	}

	@Override
	public boolean setPower(int power){
		
		byte[] sendData = uhfProtocolParse.setPowerSendData(power);
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetPowerData(inData);
		}
		
		return false;
	}

	@Override
	public int getFrequencyMode() {
		byte[] sendData = uhfProtocolParse.getFrequencyModeSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			byte mode = uhfProtocolParse.parseGetFrequencyModeData(inData);
			return mode == -1 ? -1 : mode & 0xFF;
		}
		
		return -1;
	}

	@Override
	public boolean setFrequencyMode(byte freMode){
		byte[] sendData = uhfProtocolParse.setFrequencyModeSendData(freMode);
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetFrequencyModeData(inData);
		}
		
		return false;
	}

	@Override
	public boolean startInventoryTag(){
		synchronized (this) {
			TempTagList=null;
		}
		byte[] sendData = uhfProtocolParse.getStartInventoryTagSendData();
		getBTReceiveData(sendData,10);
		
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		return true;

	}
	
	@Override
	public synchronized UHFTAGInfo readTagFromBuffer(){
		
		if(TempTagList != null){
			if(TempTagList.size()>0){
				UHFTAGInfo tag = TempTagList.get(0);
				TempTagList.remove(0);
				return tag;
			}
		}
		
		
		byte[] sendData = uhfProtocolParse.getReadTagSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			TempTagList = uhfProtocolParse.parseReadTagData_EPC(inData);
			if (TempTagList != null && TempTagList.size() > 0) {
				UHFTAGInfo tag = TempTagList.get(0);
				TempTagList.remove(0);
				return tag;
			}
		}
		
		return null;
	}
	
	@Override
	public synchronized List<UHFTAGInfo> readTagFromBufferList(){

		byte[] sendData = uhfProtocolParse.getReadTagSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			List<UHFTAGInfo> list = uhfProtocolParse.parseReadTagData_EPC(inData);
			if(!(list !=null && list.size()>0)){
				if (isDebug) {
	                Log.e(TAG, "readTagFromBufferList 解析数据失败,"+"原始数据:"+StringUtility.bytes2HexString2(inData,inData.length));
	            }
			}
			return list;
		}
		return null;
	}

	@Override
	public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
		byte[] sendData = uhfProtocolParse.getReadTagSendData();
		byte[] inData = getBTReceiveData(sendData, 1000);
		if (inData != null && inData.length > 0) {
			List<UHFTAGInfo> list = uhfProtocolParse.parseReadTagDataEPC_TID_USER(inData);
			if (list != null && list.size() > 0) {
				return list;
			} else {
				if (isDebug) {
					Log.e(TAG, "readTagFromBufferList_EpcTidUser 解析数据失败," + "原始数据:" + StringUtility.bytes2HexString2(inData, inData.length));
				}
			}
		}
		return null;
	}

	@Override
	public synchronized boolean stopInventory() {
			byte[] sendData = uhfProtocolParse.getStopInventorySendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				 return uhfProtocolParse.parseStopInventoryData(inData);
			}
			
			return false;
		
		}

	@Override
	public String generateLockCode(ArrayList<Integer> lockBank,int lockMode){
		return uhfProtocolParse.generateLockCode(lockBank,lockMode);
	}

	@Override
	public boolean lockMem(String accessPwd, int bank, int ptr, int cnt, String filterData,
			String lockCode){
			
			byte[] sendData = uhfProtocolParse.getLockSendData(accessPwd, bank, ptr, cnt, filterData, lockCode);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseLockData(inData);
			}
		
			return false;
	}

	@Override
	public boolean lockMem(String accessPwd, String lockCode) {
		int bank = 0;
		int ptr = 0;
		int cnt = 0;
		String filterData = "00";

		return this.lockMem(accessPwd, bank, ptr, cnt, filterData, lockCode);
	}

	@Override
	public boolean uhfGBTagLock(String accessPwd, int Memory, int Config, int Action) {
		int bank = 0;
		int ptr = 0;
		int cnt = 0;
		String filterData = "00";

		return uhfGBTagLock(accessPwd, bank, ptr, cnt, filterData, Memory, Config, Action);
	}

	@Override
	public boolean uhfGBTagLock(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen,
			String FilterData, int Memory, int Config, int Action){
		
			byte[] sendData = uhfProtocolParse.GBTagLockSendData(accessPwd, (char) FilterBank, FilterStartaddr, FilterLen, FilterData, (char) Memory, (char) Config, (char) Action);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseGBTagLockData(inData);
			}
		
			return false;
	}

	@Override
	public UHFTAGInfo inventorySingleTag(){
			
			byte[] sendData = uhfProtocolParse.getInventorySingleTagSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseInventorySingleTagData(inData);
			}
			
		return null;
	}

	@Override
	public String readData(String accessPwd, int bank, int ptr, int cnt){
		
			int FilterBank = 0;
			int FilterPtr =0;
			int FilterCnt=0;
			String FilterData="00";

		return this.readData(accessPwd, FilterBank, FilterPtr, FilterCnt, FilterData, bank, ptr, cnt);
	}

	@Override
	public String readData(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen, String FilterData,
			int MemBank, int StartAddr, int DataLen){
		
			byte[] sendData = uhfProtocolParse.getReadSendData(accessPwd, FilterBank, FilterStartaddr, FilterLen, FilterData, MemBank, StartAddr, DataLen);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				
				return uhfProtocolParse.parseReadData(inData);
			}
		return null;
		
	}

	@Override
	public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String writeData){
		
			int FilterBank = 0;
			int FilterPtr = 0;
			int FilterCnt = 0;
			String FilterData = "00";

		return this.writeData(accessPwd, FilterBank, FilterPtr, FilterCnt, FilterData, bank, ptr, cnt, writeData);
	}

	@Override
	public boolean writeData(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen, String FilterData,
			int MemBank, int StartAddr, int DataLen, String WriteData){
		
			byte[] sendData = uhfProtocolParse.getWriteSendData(accessPwd, FilterBank, FilterStartaddr, FilterLen, FilterData, MemBank, StartAddr, DataLen, WriteData);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				
				return uhfProtocolParse.parseWriteData(inData);
			}
		
		return false;
	}

	@Override
	public boolean blockWriteData(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen,
			String FilterData, int MemBank, int StartAddr, int DataLen, String WriteData){
		
			byte[] sendData = uhfProtocolParse.blockWriteDataSendData(accessPwd, (char) FilterBank, FilterStartaddr, FilterLen, FilterData, (char) MemBank, StartAddr, (char) DataLen, WriteData);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				
				return uhfProtocolParse.parseBlockWriteData(inData);
			}
		return false;
	}

	@Override
	public boolean eraseData(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen, String FilterData,
			int MemBank, int StartAddr, int DataLen){
		
			byte[] sendData = uhfProtocolParse.blockEraseDataSendData(accessPwd, (char) FilterBank, FilterStartaddr, FilterLen, FilterData, (char) MemBank, StartAddr, (char) DataLen);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				
				return uhfProtocolParse.parseBlockEraseDataData(inData);
			}
		
		return false;
		
	}

	@Override
	public boolean setFilter(int bank, int ptr, int cnt, String data){
			byte[] sendData = uhfProtocolParse.setFilterSendData((char) bank, ptr, cnt, data);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				
				return uhfProtocolParse.parseSetFilterData(inData);
			}
		
		return false;
	}

	@Override
	public boolean killTag(String killPwd){
	
			int FilterBank = 0;
			int FilterPtr = 0;
			int FilterCnt =0;
			String FilterData = "00";

		return this.killTag(killPwd, FilterBank, FilterPtr, FilterCnt, FilterData);
	}

	@Override
	public boolean killTag(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen, String FilterData){
			
			byte[] sendData = uhfProtocolParse.getKillSendData(accessPwd, FilterBank, FilterStartaddr, FilterLen, FilterData);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseKillData(inData);
			}
		
		return false;
	}

	@Override
	public boolean setProtocol(int protocol){
		byte[] sendData = uhfProtocolParse.setProtocolSendData(protocol);
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetProtocolData(inData);
		}
	
		return false;
		
	}

	@Override
	public int getProtocol(){
		byte[] sendData = uhfProtocolParse.getProtocolSendData();
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseGetProtocolData(inData);
		}
	
		return -1;
		
	}

	@Override
	public boolean setFreHop(float fre){
		int freq = (int) (fre*1000); 
			
			byte[] sendData = uhfProtocolParse.setJumpFrequencySendData(freq);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetJumpFrequencyData(inData);
			}
		
		return false;
	}

	@Override
	public boolean setRFLink(int mode) {
		return false;
	}

	@Override
	public int getRFLink() {
		return 0;
	}
	@Override
	public boolean setFastID(boolean enalbe) {
		return false;
	}

	@Override
	public boolean setTagFocus(boolean enalbe){
		return false;
	}

	@Override
	public boolean setEPCMode(){
		
			byte[] sendData = uhfProtocolParse.setEPCModeSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetEPCModeData(inData);
			}
		
	return false;
	}

	@Override
	public boolean setEPCAndTIDMode(){
		
			byte[] sendData = uhfProtocolParse.setEPCAndTIDModeSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetEPCAndTIDModeData(inData);
			}
		
	return false;
	}

	@Override
	public boolean setEPCAndTIDUserMode(int user_prt, int user_len){
		
			byte[] sendData = uhfProtocolParse.setEPCAndTIDUserModeSendData(user_prt, user_len);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetEPCAndTIDUserModeData(inData);
			}
		
	return false;
	}

	@Override
	public byte[] getEPCAndTIDUserMode() {

			byte[] sendData = uhfProtocolParse.getEPCTIDModeSendData('\u0000', '\u0000');
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				byte[] data = uhfProtocolParse.parseGetEPCTIDModeData(inData);
				
				
				return data;
			}
		
		return null;
	}
	
	@Override
	public int getTemperature(){
		
			
			byte[] sendData = uhfProtocolParse.getTemperatureSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseTemperatureData(inData);
			}
			return -1;
		
	}

	@Override
	public boolean uhfBlockPermalock(String accessPwd, int FilterBank, int FilterStartaddr, int FilterLen, String FilterData,
								int ReadLock, int uBank, int uPtr, int uRange, byte[] uMaskbuf){
		return false;
	}

	@Override
	public boolean setGen2(int target, int action, int t, int q , int startQ,int minQ, int maxQ,int dr, int coding, int p, int Sel, int Session, int g, int linkFrequency){
		
			byte[] sendData = uhfProtocolParse.setGen2SendData((char) target, (char) action, (char) t, (char) q , (char) startQ, (char) minQ, (char) maxQ, (char) dr, (char) coding, (char) p, (char) Sel, (char) Session, (char) g, (char) linkFrequency);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetGen2Data(inData);
			}
			
		return false;
	}

	@Override
	public char[] getGen2() {
			
			byte[] sendData = uhfProtocolParse.getGen2SendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				byte[] data = uhfProtocolParse.parseGetGen2Data(inData);
				if(data !=null && data.length>0){
					return StringUtility.bytesTochars(data,data.length);
				}
				
			}
		return null;
	}

	@Override
	public boolean setPwm(int WorkTime, int WaitTime) {
		return false;
	}

	@Override
	public int[] getPwm() {
		return null;
	}

	@Override
	public boolean setQTPara(boolean QTsr){
		return false;
	}

	@Override
	public int[] getQTPara() {
		return null;
	}
	
	@Override
	public boolean setCW(int flag) {

			byte[] sendData = uhfProtocolParse.setCWSendData((char) flag);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseSetCWData(inData);
			}
		
		return false;
	}
	
	@Override
	public int getCW() {
		
			byte[] sendData = uhfProtocolParse.getCWSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseGetCWData(inData);
			}
		
		return -1;
	}

	public boolean uhfJump2BootSTM32(){
		
			byte[] sendData = uhfProtocolParse.uhfJump2BootSendData(UPDATE_STM32);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseUHFJump2BootData(inData);
			}
		
		return false;
	}
	
	@Override
	public boolean uhfJump2Boot() {
		
			byte[] sendData = uhfProtocolParse.uhfJump2BootSendData(UPDATE_UHF);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseUHFJump2BootData(inData);
			}
		
		return false;
	}
	
	@Override
	public boolean uhfStartUpdate(){
		
			byte[] sendData = uhfProtocolParse.uhfStartUpdateSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseUHFStartUpdateData(inData);
			}
		
		return false;
	}
	
	@Override
	public boolean uhfUpdating(byte[] b){
			
			byte[] sendData = uhfProtocolParse.uhfUpdatingSendData(b);
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseUHFUpdatingData(inData);
			}
		
		return false;
	}
	
	@Override
	public boolean uhfStopUpdate(){
		
			byte[] sendData = uhfProtocolParse.UHFStopUpdateSendData();
			byte[] inData = getBTReceiveData(sendData,1000); 
			if (inData != null && inData.length > 0) {
				return uhfProtocolParse.parseUHFStopUpdateData(inData);
			}
		
		return false;
	}

	/**
	 * 设置R6工作模式
	 * 
	 * @param mode
	 * <ul>
	 * <li>0: EPC模式
	 * <li>1: EPC_TID模式
	 * </ul>
	 * @return
	 */
	public synchronized boolean setR6Workmode(int mode) {
		if (mode != 0 && mode != 1) {
			throw new IllegalArgumentException();
		}
		
		byte[] sendData = uhfProtocolParse.setR6WorkmodeSendData((char) mode);
		byte[] inData = getBTReceiveData(sendData,1000); 
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseSetR6WorkModeData(inData);
		}
		
		return false;
	}

	@Override
	public int getAllTagTotalFromFlash() {

		byte[] sendData = uhfProtocolParse.btGetAllTagNumFromFlashSendData();
		byte[] inData = getBTReceiveData(sendData, 1000);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBtGetAllTagNumFromFlashData(inData);
		}
		return -1;
	}

	@Override
	public boolean deleteAllTagToFlash() {
		byte[] sendData = uhfProtocolParse.btDeleteAllTagToFlashSendData();
		byte[] inData = getBTReceiveData(sendData, 1000);
		if (inData != null && inData.length > 0) {
			return uhfProtocolParse.parseBtDeleteAllTagToFlashData(inData);
		}
		return false;
	}

	@Override
	public List<UHFTAGInfo> getTagDataFromFlash() {
		byte[] sendData = uhfProtocolParse.btGetTagDataFromFlashSendData();
		byte[] inData = getBTReceiveData(sendData, 1000);
		if (inData != null && inData.length > 0) {
			byte[] tagBuff = uhfProtocolParse.parseBtGetTagDataFromFlashData(inData);
			if (tagBuff != null && tagBuff.length > 0) {
				List<UHFTAGInfo> list = new ArrayList<UHFTAGInfo>();
				int tagNum = tagBuff[0] & 0xFF;
				int start = 0;
				int end = 1;
				// each record: one length byte followed by the EPC bytes
				for (int i = 0; i < tagNum; i++) {
					if (end >= tagBuff.length) {
						break;
					}
					UHFTAGInfo utag = new UHFTAGInfo();

					int epclen = tagBuff[end] & 0xFF;
					start = end + 1;
					end = start + epclen;
					if (end > tagBuff.length) {
						break;
					}
					byte[] epc = Arrays.copyOfRange(tagBuff, start, end);
					utag.setEPC(StringUtility.bytes2HexString2(epc,epc.length));
					list.add(utag);
				}

				return list;
			}
		}
		return null;
	}

}

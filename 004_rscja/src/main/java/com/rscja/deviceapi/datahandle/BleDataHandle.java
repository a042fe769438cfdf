/*
 * Routes frames decoded by the base parser for a Bluetooth reader, where command 0xE1 carries tag
 * data, 0xE6 carries a key press and any other command is a reply. Tag data is parsed into tag
 * records and passed to the inventory callback, or, when no callback is set, queued raw in
 * tagQueue. Key presses go to keyEventCallback, and replies land in cmdList, where takeCmds picks
 * them up.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.UHFProtocolParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.List;

public final class BleDataHandle extends DataHandleBase{
	
	private String tag="UHFBleProtocolParseUtils";
	private boolean enabled = false;
	private KeyEventCallback keyEventCallback=null;
	
	public BleDataHandle() {

	}
	
	public final void setKeyEventCallback(KeyEventCallback event) {
		keyEventCallback=event;
	}
	
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#accept(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final boolean accept(CmdInfo cmdInfo){
		//实现此方法的时候，只需要校验接受哪些命令
		if(cmdInfo.cmd == 0xe1 ){//标签数据
			//标签数据不接受，标签数据单独处理 
			return false;
		} else {
			// Returning true makes parseBytes rebuild the raw frame, which the reply branch logs;
			// tag frames keep a null frame.
			return true;
		}
	}
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#dispatch(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final void dispatch(CmdInfo cmdInfo){
		if(cmdInfo.cmd == 0xe1 ){ // 标签数据
			if(inventoryCallback!=null){
				List<UHFTAGInfo> tags = new UHFProtocolParser().parseReadTagData_EPC(cmdInfo.data);
				// A null list gives no callbacks, and null entries in it are skipped.
				for(int i =0;tags!=null && i<tags.size();i++){
					UHFTAGInfo info = tags.get(i);
					if(info!=null){
						inventoryCallback.callback(tags.get(i));
					}
				}
			}else{
				tagQueue.offer(cmdInfo);
			}
			if(LogUtility.isDebug() && logger!=null){
				logger.logWarn(tag, "addCmdList 增加解析后的标签数据 data=" + StringUtility.bytes2HexString(cmdInfo.data));
			}
			if(LogUtility.isDebug() && logger!=null){
				logger.logVerbose(tag, "addCmdList 增加解析后的标签数据全 data=" + StringUtility.bytes2HexString(cmdInfo.frame));
			}
		} else if(cmdInfo.cmd == 0xe6 ){
			if(keyEventCallback!=null){
				// The key code is the first payload byte.
				keyEventCallback.onKeyDown(cmdInfo.data[0]);
			}
			
		} else{ //其他命令
			// Stale entries are pruned before each add, so cmdList stays bounded between takeCmds
			// calls.
			trimCmdList();
			cmdList.add(cmdInfo);
			if(logger !=null){
				logger.logWarn(tag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytes2HexString(cmdInfo.frame ));
			}
		}
	}

}

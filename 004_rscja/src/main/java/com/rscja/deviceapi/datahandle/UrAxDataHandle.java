/*
 * Routes decoded frames for a reader whose command 0x83 carries one tag record. With an inventory
 * callback set, the payload is parsed and passed on when the result is non-null; otherwise the raw
 * frame waits in tagQueue. Every other command is a reply kept in cmdList after stale entries are
 * trimmed.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.UhfAxProtocolParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

public final class UrAxDataHandle extends DataHandleBase{
	private String tag="UHFUrAxDataHandle";
	private UhfAxProtocolParser tagParser=null;
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#accept(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final boolean accept(CmdInfo cmdInfo){
		//实现此方法的时候，只需要校验接受哪些命令
		if(cmdInfo.cmd == 0x83 ){//标签数据
			//标签数据不接受，标签数据单独处理 
			return false;
		}
		// Accepting non-tag frames makes parseBytes rebuild their raw bytes, which the reply
		// branch logs.
		return true;
	}
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#dispatch(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final void dispatch(CmdInfo cmdInfo){
		if(cmdInfo.cmd == 0x83 ){//标签数据
			if(logger!=null){
				logger.logVerbose(tag, "addCmdList 标签数据");
			}
			if(inventoryCallback!=null){
				if(tagParser == null){
					// Created on the first tag frame and reused afterwards.
					tagParser = new UhfAxProtocolParser();
				}
				UHFTAGInfo epc = tagParser.parseTagInfo(cmdInfo.data);
				if(epc!=null){
					inventoryCallback.callback(epc);
				}
			}else{
				tagQueue.offer(cmdInfo);
			}
			if(LogUtility.isDebug() && logger!=null){
				logger.logInfo(tag, "addCmdList 增加解析后的标签数据 data=" + StringUtility.bytes2HexString(cmdInfo.data));
			}
		} else { //其他命令
			if(logger!=null){
				logger.logVerbose(tag, "addCmdList 其他命令数据数据");
			}
			trimCmdList();
			cmdList.add(cmdInfo);
			if(logger !=null){
				logger.logWarn(tag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytes2HexString(cmdInfo.frame ));
			}
		}
	}

}

/*
 * Routes decoded frames for a reader whose command 0xEC packs several tag records into one
 * payload. With an inventory callback set, the payload is split into a tag list by a parser
 * created on first use, and each record is passed on in order. Without a callback, the raw frame
 * is queued in tagQueue. Other commands are replies stored in cmdList.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.UhfAxProtocolParser;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.List;

public final class UrAxMultiTagDataHandle extends DataHandleBase{
	private String tag="UHFUrAxDataHandle";
	private UhfAxProtocolParser tagParser=null;
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#accept(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final boolean accept(CmdInfo cmdInfo){
		//实现此方法的时候，只需要校验接受哪些命令
		if(cmdInfo.cmd == 0xec ){//标签数据
			//标签数据不接受，标签数据单独处理 
			return false;
		}
		return true;
	}
	/*
	 * RFID(non-Javadoc)
	 * @see com.rscja.deviceapi.datahandle.DataHandleBase#dispatch(com.rscja.deviceapi.datahandle.CmdInfo)
	 */
	@Override
	public final void dispatch(CmdInfo cmdInfo){
		if(cmdInfo.cmd == 0xec ){//标签数据
			if(logger!=null){
				logger.logVerbose(tag, "addCmdList 标签数据");
			}
			if(inventoryCallback!=null){
				if(tagParser == null){
					tagParser = new UhfAxProtocolParser();
				}
				// Payloads of two bytes or fewer are skipped without parsing or any callback.
				if(cmdInfo.data != null && cmdInfo.data.length > 2){
					List<UHFTAGInfo> epcs = tagParser.parseTagInfoList(cmdInfo.data);
					if(epcs != null && epcs.size() > 0){
						for(int i = 0; i < epcs.size(); i++){
							inventoryCallback.callback(epcs.get(i));
						}
					}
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
			// Keeps cmdList bounded before appending the reply.
			trimCmdList();
			cmdList.add(cmdInfo);
			if(logger !=null){
				logger.logWarn(tag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytes2HexString(cmdInfo.frame ));
			}
		}
	}

}

/*
 * Routes decoded frames like the single-tag handler, but also separates out GPIO reports. Command
 * 0xA2 with first payload byte 0x14 goes to gpioQueue, which pollGpioCmd drains. Tag frames (0x83)
 * are either parsed for the inventory callback or queued raw in tagQueue. Every other command is a
 * reply appended to cmdList for takeCmds.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.UhfAxProtocolParser;
import com.rscja.deviceapi.entity.GPIOInfo;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IGPIStateCallback;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.util.concurrent.LinkedBlockingQueue;

public final class UrAxGpioDataHandle extends DataHandleBase{
	private String tag="UHFUrAxDataHandle";
	/**
	 * Holds GPIO reports until pollGpioCmd takes them; offer drops new ones once 1024 are queued.
	 */
	private LinkedBlockingQueue<CmdInfo> gpioQueue=new LinkedBlockingQueue<CmdInfo>(1024);
	private UhfAxProtocolParser tagParser=null;
	private IGPIStateCallback gpioCallback=null;
	private GPIOInfo gpioInfo=null;
	/**
	 * 判断是否接受该命令
	 * @param cmdInfo
	 * @return
	 */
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
		}else if(cmdInfo.cmd == 0xa2 && cmdInfo.subCmd == 0x14){
			// GPIO reports, like tag frames, are rejected, so their raw frame is not rebuilt and
			// only their payload is kept.
			return false;
		}
		return true;
	}
	
	public final CmdInfo pollGpioCmd() {
		// Returns null when no GPIO report is waiting.
		return gpioQueue.poll();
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
				logger.logWarn(tag, "addCmdList 增加解析后的标签数据 data=" + StringUtility.bytes2HexString(cmdInfo.data));
			}
		}else if(cmdInfo.cmd == 0xa2 && cmdInfo.subCmd == 0x14){
			if(logger!=null){
				logger.logVerbose(tag, "addCmdList gpio数据");
			}
			gpioQueue.offer(cmdInfo);
			if(logger !=null){
				logger.logWarn(tag, "addCmdList 增加解析后的GIPO数据 data=" + StringUtility.bytes2HexString(cmdInfo.data ));
			}
		} else { //其他命令
			if(logger!=null){
				logger.logVerbose(tag, "addCmdList 其他命令数据数据");
			}
			// Trimming before the add keeps cmdList at or below 100 entries and drops replies
			// older than five seconds.
			trimCmdList();
			cmdList.add(cmdInfo);
			if(logger !=null){
				logger.logWarn(tag, "addCmdList 增加解析后的命令数据 data=" + StringUtility.bytes2HexString(cmdInfo.frame ));
			}
			if(logger !=null){
				logger.logVerbose(tag, "tagCmdList.size="+tagQueue.size() + "   gpioCmdList.size="+ gpioQueue.size()  + "   cmdList.size="+cmdList.size());
			}
		}
	}

}

/*
 * Reassembles a byte stream into frames made of A5 5A, a two-byte length, a command, a payload, an
 * XOR check byte and CR LF. Each complete frame goes to a subclass. parseBytes is fed raw reads,
 * and a frame split across reads is kept in remain and finished on the next call. Each frame first
 * goes to accept, which decides whether its raw bytes are rebuilt, then to dispatch, which routes
 * it to the inventory callback, tagQueue or cmdList. Callers drain tagQueue with pollTagCmd and
 * fetch replies by command code with takeCmds.
 */
package com.rscja.deviceapi.datahandle;

import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.utility.UhfLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class DataHandleBase{
	private String tag="UHFDataHandleBase";
	/*解析数据时的中间状态*/
	private byte state=0;
	/**
	 * Scratch buffer for the payload being parsed; 2048 bytes covers the largest accepted payload
	 * of 2040.
	 */
	private byte[] frame=new byte[2048];
	/*剩余另一包的数据*/
	private byte[] remain=null;
	
	/**
	 * Command replies waiting for takeCmds; the copy-on-write list lets the loops here remove
	 * entries while they iterate over a snapshot.
	 */
	protected CopyOnWriteArrayList<CmdInfo> cmdList=new CopyOnWriteArrayList<CmdInfo>();
	/**
	 * Raw tag frames held when no inventory callback is set; offer drops new frames once 20480 are
	 * queued.
	 */
	protected LinkedBlockingQueue<CmdInfo> tagQueue=new LinkedBlockingQueue<CmdInfo>(20480);
	protected IUHFInventoryCallback inventoryCallback=null;
	protected UhfLogger logger=null;
	
	
	/**
	 * 判断是否接受该命令
	 * @param cmdInfo
	 * @return
	 */
	public abstract boolean accept(CmdInfo cmdInfo);
	
	/**
	 * 分发命令到各个队列里面
	 * @param cmdInfo
	 */
	public abstract void dispatch(CmdInfo cmdInfo);
	
	
	public final void setInventoryCallback(IUHFInventoryCallback event){
		if(logger != null){
			logger.logInfo(tag, "setInventoryCallback inventoryCallback="+event);
		}
		inventoryCallback=event;
	}
	
	public final void setLogger(UhfLogger log){
		logger=log;
	}
	
	public final CmdInfo pollTagCmd() {
		return tagQueue.poll();
	}
	
	public final void clearTagQueue() {
		tagQueue.clear();
	}
	
	/**
	 * 从命令集合中取出指定的命令/子命令的数据
	 * @param tagetCmd 主命令
	 * @param subCmd  子命令
	 * @return
	 */
	public final List<CmdInfo> takeCmds(int tagetCmd, int subCmd) {
		if (cmdList.isEmpty()) {
			return null;
		}

		// Stays null unless something matches, so callers get null rather than an empty list.
		List<CmdInfo> result = null;

		for (CmdInfo cmdInfo : cmdList) {
			boolean isvalid = false;
			if ((cmdInfo.cmd == (tagetCmd))) {
				// A subCmd of -1 matches any sub-command; otherwise it must equal the stored first
				// payload byte.
				if(subCmd == -1){
					if (result == null) {
						result = new ArrayList<CmdInfo>();
					}
					result.add(cmdInfo);
					isvalid = true;
					cmdList.remove(cmdInfo);
				}else if(subCmd == cmdInfo.subCmd){
					if (result == null) {
						result = new ArrayList<CmdInfo>();
					}
					result.add(cmdInfo);
					isvalid = true;
					cmdList.remove(cmdInfo);
				}
			}
			// Unmatched entries older than five seconds are dropped, so replies nobody asks for do
			// not pile up.
			if(!isvalid&&System.currentTimeMillis()-cmdInfo.timestamp>5*1000){
				cmdList.remove(cmdInfo);
			}
		}
		
		return result;
	}
	
	/**
	 * 清理命令队列
	 */
	public final void trimCmdList() {
		if(cmdList.isEmpty()){
			return;
		}
		// Above 100 entries the whole list is discarded rather than aged out one by one.
		if(cmdList.size()>100) {
			cmdList.clear();
			return;
		}

		for(CmdInfo not_done_cmd : cmdList){
			//移除5秒以外的缓存数据
			if(System.currentTimeMillis()-not_done_cmd.timestamp>5*1000){
				cmdList.remove(not_done_cmd);
			}
		}
	}
	/**
	 * 接收到的数据放进来
	 * @param readBuffer
	 */
	public final void parseBytes(byte[] readBuffer){
		if(readBuffer == null || readBuffer.length==0){
			return;
		}
		
		/*如果剩余数据大于0，则先把剩余的数据合并*/
		if(remain != null && remain.length > 0){
			if(logger!=null){
				logger.logInfo(tag, "合并数据!");
			}
			// A frame cut off at the end of the previous read is completed by appending the new
			// bytes to the leftover ones.
			byte[] leftBuf = new byte[remain.length+readBuffer.length];
			/*把剩余的数据,放进leftBuf*/
			System.arraycopy(remain, 0, leftBuf, 0, remain.length);
			/*把新的数据放进leftBuf ,上面的数据后面*/
			System.arraycopy(readBuffer, 0, leftBuf, remain.length, readBuffer.length);
			/*替换数据*/
			remain = leftBuf;
		}else{
			/*直接赋值*/
			remain = readBuffer;
		}
		
		/*重置变量*/
		CmdInfo cmdInfo = null;
		int bcc=0;
		byte[] buf=new byte[2];
		int i =0;
		int len=0;
		int cmd=0;
		int index=0;
		/*实际解析的长度*/
		int length=0;
		/*初始化状态变量，准备开始解析*/
		state = 0;
		/*是否接受命令*/
		boolean iscmd = false;
		// Parsing restarts at state 0 on the combined buffer, so a leftover partial frame is
		// re-read from its first byte.
		Arrays.fill(this.frame, (byte)0);
		
		// The states step through A5 (0), 5A (1), length high (2) and low (3), command (4),
		// payload (5), check byte (6), CR (7) and LF (8); a mismatch falls back to state 0 to look
		// for the next A5.
		for(i=0;i<remain.length;i++){
			int b=remain[i]&0xFF;
			switch(state){
			/*  
			 * 开始帧
			 */
			case 0:{
				if(b == 0xA5){
					state = 1;
				}else{
					state = 0;
				}
				len = 0;
				index=0;
				bcc=0;
				iscmd = false;
				Arrays.fill(this.frame, (byte)0);
				break;	
			}
			/*
			 * 开始帧
			 */
			case 1:{
				if(b == 0x5A){
					state = 2;
				}else{
					state = 0;
				}
				break;
			}
			
			/*
			 * 帧长高位
			 */
			case 2:{
				/*取出数据长度  高八位*/	
				buf[1] = (byte)b;
	    		// The check byte is the XOR of both length bytes, the command and every payload
	    		// byte.
	    		bcc ^= b;
	    		len = ((b&0x0ff) << 8);
				state = 3;
				break;
			}
			
			/*
			 * 帧长低位	
			 */
			case 3:{
				buf[0] = (byte)b;
	    		bcc ^= b;
				len += (b&0x0ff);//取出数据长度 低八位
				// The length counts the whole frame, including 8 bytes of overhead, so 0x000A
				// means a 2-byte payload in a 10-byte frame.
				if(len < 8 || len > 2048){
					state = 0;
				}else{
					//帧长减8 就是 数据 长度
					len = len - 8;
					state = 4;
				}
				
				break;
			}
			//state = 4~5是获取数据的
			
			/*
			 * 命令
			 */
			case 4:{
				bcc ^= b;
				cmd = b;//命令码
				if(len > 0){//数据长度不是0
					state = 5;
				}else{
					state = 6;
				}	
				break;
			}
			
			/*
			 * 数据
			 */
			case 5:{
				if(len == 0){
					state = 0;
					break;
				}
				if(index<len){
					bcc ^= b;
					int pos = index++;
					this.frame[pos] = (byte)b;//pos为本字节存放的位置
					/*数据全部获取*/	
					if(index >= len){
						state = 6;
					}
				}
				break;
			}
			
			/*
			 * bcc
			 */
			case 6:{
				/*BCC 没有通过*/
				if(bcc != b){
					/*重新开始*/
					state = 0;
				}else{
					/*继续*/
					state = 7;
				}
				break;
			}	
			
			case 7:{
				if(b==0xd){
					state = 8;
				}else{
					state = 0;
				}
				break;
			}
								
			/*
			 * 结束帧
			 */
			case 8:{
				state = 0;
				if(b==0xa){	
					/*去掉解析过的数据*/
					length = i+1;	
					// length marks the end of the last complete frame; bytes before it are dropped
					// from remain after the loop.
					iscmd = true;
				}				
				break;
			}
			
			
			default:{
				Arrays.fill(this.frame, (byte)0);
				len = 0;
				index=0;
				bcc=0;
				iscmd = false;
			}
		}					
			
		// Each frame is dispatched as soon as its LF is read, inside the same loop, so one read
		// can dispatch several frames in order.
		if(iscmd){
			/*取出的命令，根据具体的接入，是添加到命令缓冲区，还是添加到数据缓冲区*/
			if(cmdList.size() > 1000){//缓存命令过多时清空
				if(logger != null){
					logger.logInfo(tag, "缓存数据过多先清空!");
				}
				cmdList.clear();
			}
			cmdInfo = new CmdInfo(this);
			cmdInfo.cmd = cmd;
			if(len>0){
				//cmdInfo.data就只是数据
				cmdInfo.data = Arrays.copyOf(this.frame, len);
				// data[0] is stored sign-extended, so a first byte of 0x80 or above gives a
				// negative subCmd.
				cmdInfo.subCmd = cmdInfo.data[0];
			}else{
				cmdInfo.data = new byte[]{};
			}
			
			//cmdInfo.frame 是命令数据  = 帧头+帧长+命令+数据 +校验 +结束帧
			if(accept(cmdInfo)){
				// Only accepted frames get their raw bytes rebuilt; rejected ones keep a null
				// frame.
				cmdInfo.frame = new byte[len + 8];
				int index1 = 0;
				cmdInfo.frame[(index1++)] = (byte)0xA5;
				// 开始帧
				cmdInfo.frame[(index1++)] = (byte)0x5A;
				// 帧长
				cmdInfo.frame[(index1++)] = buf[1];
				cmdInfo.frame[(index1++)] = buf[0];
				// 命令
				cmdInfo.frame[(index1++)] = (byte)cmd;
				// 数据
				if(len > 0){
					for(int j = 0; j < len; j++){
						cmdInfo.frame[(index1++)] = cmdInfo.data[j];
					}
				}
				// BCC
				cmdInfo.frame[(index1++)] = (byte)bcc;
				// 结束帧
				// 13
				cmdInfo.frame[(index1++)] = 13;
				// 10
				cmdInfo.frame[(index1++)] = 10;
			}
			cmdInfo.timestamp = System.currentTimeMillis();
			iscmd = false;
			
			if(logger != null){
				logger.logVerbose(tag, "增加解析后的数据!"+ "cmdInfo.cmd="+Integer.toHexString(cmdInfo.cmd));
			}
			dispatch(cmdInfo);			
		}
		}
		
		/*剩余的数据未处理的数据*/
		if((remain.length-length) > 2048){
			if(logger!=null){
				logger.logInfo(tag, "缓存数据过多先清空2!");
			}
			// More than 2048 unconsumed bytes are discarded rather than carried over.
			remain = null;
		}else if(remain.length > length){
			// Bytes after the last complete frame, including a partial frame, are kept for the
			// next call.
			remain = Arrays.copyOfRange(remain, length, remain.length);
			
		}else{
			// Reached only when every byte was consumed by complete frames.
			remain = null;
		}
	}
	
}

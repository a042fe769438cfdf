/*
 * Carries one decoded frame from parseBytes to dispatch and takeCmds.
 */
package com.rscja.deviceapi.datahandle;

public final class CmdInfo {
	public int cmd;
	public int subCmd;
	public byte[] frame;
	public byte[] data;
	public long timestamp;
	
	public CmdInfo(DataHandleBase handle) {
	}
}

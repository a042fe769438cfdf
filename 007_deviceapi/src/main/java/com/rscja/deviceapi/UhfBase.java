/*
 * Abstract base for UHF readers that holds the shared numeric error codes and a default for the
 * inventory-running check. Subclasses supply the rest of IUHF.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.interfaces.IUHF;

/**
 * UHF模块基类
 */
public abstract class UhfBase implements IUHF {

	/**
	 * Tag and link error codes, plus 0 for success and -1 for a general failure.
	 */
	public class ErrorCode{
		public static final int ERROR_NO_TAG = 0x01;//没有标签
		public static final int ERROR_INSUFFICIENT_PRIVILEGES = 0x02;
		public static final int ERROR_MEMORY_OVERRUN = 0x03;//存储器超限
		public static final int ERROR_MEMORY_LOCK = 0x04;//存储器锁定
		public static final int ERROR_TAG_NO_REPLY = 0x05;//标签没有应答
		public static final int ERROR_PASSWORD_IS_INCORRECT = 0x06;//密码不正确
		public static final int ERROR_RESPONSE_BUFFER_OVERFLOW = 0x07;//应答缓存溢出
		public static final int ERROR_NO_ENOUGH_POWER_ON_TAG = 0x0b;//标签的能量不够
		public static final int ERROR_OPERATION_FAILED = 0xFF;//操作失败
		public static final int ERROR_SEND_FAIL = 0xFC;
		public static final int ERROR_RECV_FAIL = 0xFD;
		public static final int ERRCODE_SUCCESS = 0;
		public static final int ERRCODE_FAILURE = -1;
	}
	/** 判断是否正在盘点中 */
	@Override
	public boolean isWorking(){
		// Returns false unless a subclass overrides it.
		return false;
	}
}

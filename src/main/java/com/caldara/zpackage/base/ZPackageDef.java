package com.caldara.zpackage.base;

/**
 * 定义数据包的基础自动生成的错误
 * 
 * 
 */
public class ZPackageDef {
	/**
	 * 包通讯OK
	 */
	public static final int zOK = 0;// 返回包的ErrID不为0无报文内容
	/**
	 * 远端服务器繁忙
	 */
	public static final int zErrID_NULL = 1;
	/**
	 * 远端服务器繁忙,返回值为空。 处理同上。。。
	 */
	public static final int zErrID_BUSY = 2;

	/**
	 * 远程服务器没有此命令
	 */
	public static final int zErrID_NONE = 3;
	/**
	 * 远端服务器无反应
	 */
	public static final int zErrID_TIMEOUT_LOCAL = 4;
}

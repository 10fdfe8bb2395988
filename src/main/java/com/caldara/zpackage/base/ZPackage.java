/*
 * Pairs a request body and a response body for one command under one name, and carries an error ID
 * that starts at zOK. The inner classes are bound to the enclosing package, so the request, the
 * response and the package always report the same name.
 */
package com.caldara.zpackage.base;

/**
 * 
 * 网络层数据包的基类，通过 通过zSerialize 的接口序列化和反序列化数据包 每个命令都有自己独立的序列化代码，通过继承这个类来实现
 * 
 * 
 */
public abstract class ZPackage {

	/**
	 * 请求包对应此基类 请求包序列化只处理传输的数
	 * 
	 */
	public abstract class ZRequest extends ZPackageBase {
		public ZRequest() {
			super();
		}

		public String zGetPackageName() {
			return ZPackage.this.zGetPackageName();
		}
	}

	/**
	 * 响应包对应此基类 响应包序列化只处理传输的数据
	 * 
	 */
	public abstract class ZResponse extends ZPackageBase {
		public ZResponse() {
			super();
		}

		public String zGetPackageName() {
			return ZPackage.this.zGetPackageName();
		}
	}

	public abstract ZResponse zGetResponsePackage();

	public abstract ZRequest zGetRequestPackage();

	public int zErrID = ZPackageDef.zOK; // 客户端错误

	public abstract String zGetPackageName();

}

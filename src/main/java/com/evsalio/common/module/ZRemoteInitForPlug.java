/*
 * Declares one call that takes an interface name and raw bytes and returns optional bytes.
 */
package com.evsalio.common.module;

import com.zallavik.ZRemote;

import zz.ZOption;

public interface ZRemoteInitForPlug extends ZRemote {

	ZOption<byte[]> zManagerModelInterface(String interfaceName,byte[] in);
}

/*
 * Byte-level entry point that executes a serialized method call and returns its serialized result.
 */
package com.zz.plug.model;

import zz.ZOption;

public interface ZManagerModelInterface {

	public ZOption<byte[]> zManagerModelInterface(final byte[] invoke);
}

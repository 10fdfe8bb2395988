/*
 * Base for a background module that belongs to one ZState and reaches the system, context and
 * proxy through it. zOnStart binds the subclass's proxy service on the system proxy, and zOnClose
 * unbinds it. zChangeState moves a live module to another state without restarting it, which is
 * how ZSystem carries modules across state switches.
 */
package com.evsalio.background;

import android.content.Context;

import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;

public abstract class ZModule {
	private ZState mZState;

	public ZModule(ZState zs) throws ZBackException {
		if (zs == null) {
			throw new ZBackException();
		}
		mZState = zs;
	}

	public Context zGetContext() {
		return mZState.zGetSystem().zGetContext();
	}

	public ZState zGetState() {
		return mZState;
	}

	public void zUpdateUI() {
		if (mZState != null) {
			mZState.zGetSystem().zUpdateUI();
		}
	}

	public void zChangeState(ZState zs) throws ZBackException {
		if (zs == null) {
			throw new ZBackException();
		}
		mZState = zs;
	}

	/**
	 * A subclass that returns null has no service to bind, so start fails with ZBackException.
	 */
	public void zOnStart() throws ZBackException {
		ZUnicastRemoteObject service = zGetProxyService();
		if (service == null) {
			throw new ZBackException();
		}
		mZState.zGetSystem().zGetProxy().zBind(service);
	}

	public void zOnClose() {
		// zGetProxyService is called again here, so the unbind targets whatever it returns at
		// close time.
		mZState.zGetSystem().zGetProxy().zUnBind(zGetProxyService());
	}

	public abstract ZUnicastRemoteObject zGetProxyService();

	public abstract ZDeclare.ZEnumModule zGetType();
}

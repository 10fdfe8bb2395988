package com.zallavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.UndeclaredThrowableException;

import org.junit.Test;

/**
 * A call from one ZProxy to a ZUnicastRemoteObject bound in another, and back. ZPipe stands
 * where ZCommFromActivity and ZCommFromService join the two sides in the app.
 */
public class ZProxyRoundTripTest {

	public interface ZEcho extends ZRemote {
		String zEcho(String s, int n);
		String zFail();
		Object zSelf() throws ZRMIException;
	}

	public static class ZEchoService extends ZUnicastRemoteObject implements ZEcho {
		@Override
		public String zEcho(String s, int n) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				sb.append(s);
			}
			return sb.toString();
		}
		@Override
		public String zFail() {
			throw new IllegalStateException("thrown on the remote side");
		}
		@Override
		public Object zSelf() {
			return this;
		}
	}

	static class ZPipe implements ZComm {
		ZPipe mOther;
		volatile ZReceiver mReceiver;
		final ZSender mSender = new ZSender() {
			@Override
			public byte[] zSendTo(byte[] data) {
				return mOther.mReceiver.zCallBack(data);
			}
		};
		@Override
		public void zSetZReceiver(ZReceiver receiver) {
			mReceiver = receiver;
		}
		@Override
		public ZSender zGetZSenderDefault() {
			return mSender;
		}
		@Override
		public ZSender zGetZSender(String name) {
			return mSender;
		}
	}

	@Test
	public void callCrossesTheProxyAndComesBack() throws Exception {
		ZPipe serviceComm = new ZPipe();
		ZPipe activityComm = new ZPipe();
		serviceComm.mOther = activityComm;
		activityComm.mOther = serviceComm;
		ZProxy service = new ZProxy("service", serviceComm);
		ZProxy activity = new ZProxy("activity", activityComm);
		assertTrue(service.zBind(new ZEchoService()));
		assertTrue(activity.zConnet("service"));

		ZEcho echo = activity.zLookup(ZEcho.class);
		assertNotNull(echo);
		assertEquals("abab", echo.zEcho("ab", 2));

		// What the remote method throws reaches the caller as an error, not as no value.
		try {
			echo.zFail();
			fail("expected an error");
		} catch (UndeclaredThrowableException e) {
			assertTrue(e.getCause() instanceof ZRMIException);
		}
		// A value that cannot be serialized comes back as a ZRMIException.
		try {
			echo.zSelf();
			fail("expected ZRMIException");
		} catch (ZRMIException e) {
			// expected
		}
		assertEquals("x", echo.zEcho("x", 1));
	}

	@Test
	public void eachPeerAnswersForItsOwnServices() throws Exception {
		final ZPipe a = new ZPipe();
		final ZPipe b = new ZPipe();
		final ZPipe toA = new ZPipe();
		final ZPipe toB = new ZPipe();
		final ZPipe activityComm = new ZPipe() {
			@Override
			public ZSender zGetZSender(String name) {
				return "a".equals(name) ? toA.mSender : toB.mSender;
			}
		};
		a.mOther = activityComm;
		b.mOther = activityComm;
		toA.mOther = a;
		toB.mOther = b;
		new ZProxy("a", a);
		assertTrue(new ZProxy("b", b).zBind(new ZEchoService()));
		ZProxy activity = new ZProxy("activity", activityComm);
		activityComm.mOther = a;
		assertTrue(activity.zConnet("a"));
		activityComm.mOther = b;
		assertTrue(activity.zConnet("b"));

		// only b has the echo; a, connected first, must not answer for it
		ZEcho echo = activity.zLookup(ZEcho.class);
		assertNotNull(echo);
		assertEquals("abab", echo.zEcho("ab", 2));
	}
}

/*
 * Sends request packages to a SOAP service on a background thread and routes the answers back to
 * the stations that asked. SendMsg takes the calling station plus every registered station that
 * agrees through OnSendMsg to merge with it. It frames their serialized requests into one body and
 * hands that body and the terminal ids to a SendThread. The thread calls zSComm, which encrypts,
 * posts and decrypts. It then matches each answer to a station by package name and calls
 * OnCallBack; stations with no answer get an error callback. The station set and the package
 * counter are static and shared by all instances.
 */
package com.caldara.zpackage.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldara.terminal.io.zIO;
import com.caldara.terminal.ksoap2.zKSoap2;
import com.caldara.terminal.ksoap2.zKSoap2TimeOutException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * 用户处理不用的命令数据包的通讯
 * 
 * 
 */
public class zComm {
	private final Context mContext;
	/**
	 * 自增的包ID
	 */
	private static int mPackageSID = 1;
	/**
	 * 命名空间
	 */
	private final static String NAME_SPACE = "http://comm.example";
	/**
	 * 模块名称
	 */
	private final static String MODULE_NAME = "ZComm";
	/**
	 * 站点通讯的名字和站点
	 */
	private static Set<zCommStation> mStation = new HashSet<zCommStation>();

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            android程序框架
	 */
	public zComm(final Context context) {
		super();
		mContext = context;
	}

	/**
	 * 添加新的站点
	 * 
	 * @param Station
	 *            站点
	 */
	public static void zAddStation(final zCommStation Station) {
		// Locks the set itself, the same lock SendMsg holds while iterating, so adding or removing
		// a station waits for any iteration in progress.
		synchronized (mStation) {
			mStation.add(Station);
		}
	}

	/**
	 * 删除存在的站点
	 * 
	 * @param Station
	 *            站点
	 */
	public static void zDelStation(final zCommStation Station) {
		synchronized (mStation) {
			mStation.remove(Station);
		}
	}

	/**
	 * 当前请求包通过站点发送出去，并以新线程实现数据传输，结束会通过回调站点代码OnCallBack通知用户。
	 * 
	 * @param stat
	 *            站点
	 * @return 发送成功后和包有关的一个唯一ID，用于区分传送数据包
	 */
	public static int SendMsg(zCommStation stat) {
		// The sender is put first, so its request is framed first and its context supplies the
		// ids.
		ArrayList<zCommStation> stations = new ArrayList<zCommStation>();
		stations.add(stat);
		synchronized (mStation) {
			for (zCommStation sta : mStation) {
				if (sta == stat)
					continue; // 防止自发自收
				// Each other station is offered the ID this call will return and the sender's
				// package name; only those answering true join this message.
				if (sta.OnSendMsg(mPackageSID, stat.zGetPackage().zGetPackageName()) == true)
					stations.add(sta);
			}
		}

		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
		try {
			if (stations.size() > 0) {
				// only the packages that serialize are framed, so they alone are counted
				int cnt = 0;
				java.io.ByteArrayOutputStream entries = new java.io.ByteArrayOutputStream();
				java.io.DataOutputStream des = new java.io.DataOutputStream(entries);
				// Entry layout is a writeUTF name, an int length, then the bytes; a 5-character
				// ASCII name with 12 bytes of data takes 2+5+4+12 = 23 bytes.
				for (zCommStation ssta : stations) {
					ZPackage.ZRequest sed = ssta.zGetPackage().zGetRequestPackage();
					byte[] dd = sed.zSerialize();
					if (dd != null) {
						des.writeUTF(sed.zGetPackageName());
						des.writeInt(dd.length);
						des.write(dd);
						cnt++;
					}
				}
				dos.writeInt(cnt);
				// Entries are buffered apart because the count must precede them but is known only
				// after every serialization has been tried.
				dos.write(entries.toByteArray());
				dos.close();
				baos.close();

				// 通过网络传送数据
				String ids = "";
				// Ids come from the sender's default shared preferences; with no context or no
				// stored value the empty string is sent.
				final Context context = stat.zGetContext();
				if (context != null) {
					final SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					if (prefs != null) {
						ids = prefs.getString(zIO.KEYS.sKeyNetIds, "");
					}
				}
				// The thread gets the same ID this call returns, so the ID passed to OnCallBack
				// matches the caller's.
				new SendThread(context, mPackageSID, stations, ids, baos.toByteArray()).start();
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		// Returns the ID handed to the thread and advances the shared counter; 0 means nothing was
		// sent.
		return stations.size() > 0 ? mPackageSID++ : 0;
	}

	/**
	 * 在后台线程中实现类Ksoap2的调用，其使用方法和Ksoap2一样。
	 * 具体网络链路请修改com.zzrd.terminal.ksoap2.zKSoap2中实现的代码。 内部参数ids用于检测识别终端
	 * 内部参数data用于传送的Data，在发送和接收数据时与密钥逐字节加减处理
	 * 
	 * @param ids
	 *            终端识别号
	 * @param data
	 *            需要传送的数据包
	 * @return 服务器返回值
	 * @throws zKSoap2TimeOutException
	 *             抛出的异常，请参考zKSoap2TimeOutException类
	 */
	private byte[] zSComm(String ids, byte[] data) throws zKSoap2TimeOutException {
		byte[] bs = null;
		zKSoap2 ks = new zKSoap2(mContext, MODULE_NAME, NAME_SPACE);
		// A null ids is sent as the text "null". With null data no request is made and null comes
		// back, which SendThread reports as no answer.
		if (ids == null)
			ids = "null";
		if (data != null) {
			ks.zAddParameter("ids", ids);
			// zEncryptV1 changes the given array in place; the reply is read as Base64 text,
			// decoded, then decrypted with the same key.
			ks.zAddParameter("data", zCommEncrypt.zEncryptV1(data));
			Object r = ks.zGetResponse("commV1");
			if (r != null)
				bs = zCommEncrypt.zDecryptV1(ks.zBase64Decode(r.toString()));
		}
		return bs;
	}

	/**
	 * 请求包发送线程
	 * 
	 */
	static class SendThread extends Thread {
		private Context mContext = null;
		private String mids = null;
		private byte[] mdata = null;
		private ArrayList<zCommStation> mList = null;
		private int mPacksID = 0;

		public SendThread(Context context, final int id, final ArrayList<zCommStation> list,
				final String ids, final byte[] data) {
			super();
			mContext = context;
			mPacksID = id;
			mids = ids;
			mdata = data;
			mList = list;
		}

		/**
		 * 以同一错误ID回调列表中剩余的站点
		 * 
		 * @param packagesID
		 *            报文ID
		 * @param errid
		 *            错误ID
		 */
		private void zProcBat(int packagesID, int errid) {
			// Gives every station still in the list the same error, since none of them got a
			// matching entry.
			if (mList != null) {
				for (zCommStation station : mList) {
					station.OnCallBack(packagesID, errid);
				}
			}
		}

		public void run() {
			byte[] ret;
			try {
				// A new zComm is built from this thread's context only to reach zSComm.
				ret = (new zComm(mContext)).zSComm(mids, mdata);
			} catch (zKSoap2TimeOutException e) {
				e.printStackTrace();
				zProcBat(mPacksID, ZPackageDef.zErrID_TIMEOUT_LOCAL);
				mList.clear();
				return;
			}
			if (ret == null) {
				zProcBat(mPacksID, ZPackageDef.zErrID_NONE);
				mList.clear();
			} else {
				java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(ret);
				java.io.DataInputStream dis = new java.io.DataInputStream(bais);
				try {
					// The reply mirrors the request: a count, then per entry a UTF name and an int
					// error ID, with an int length and bytes following only when the error ID is
					// zOK.
					int cnt = dis.readInt();
					while (cnt-- > 0) {
						String name = dis.readUTF();
						zCommStation cs = null;
						// The first station with that name is taken and removed, so two entries
						// with one name reach two stations in list order; the loop breaks right
						// after the removal.
						for (zCommStation ssta : mList) {
							if (name.equals(ssta.zGetPackage().zGetPackageName())) {
								cs = ssta;
								mList.remove(ssta);
								break;
							}
						}

						int ErrId = dis.readInt();
						if (ErrId == ZPackageDef.zOK) {
							int dlen = dis.readInt();
							byte[] sda = new byte[dlen];
							dis.readFully(sda);
							// a reply that does not read back is no answer
							if (cs != null && !cs.zGetPackage().zGetResponsePackage().zDeserialize(sda))
								ErrId = ZPackageDef.zErrID_NULL;
						}
						// a name that no station sent is read past
						if (cs != null)
							cs.OnCallBack(mPacksID, ErrId);
					}
					dis.close();
					bais.close();
				} catch (java.io.IOException e) {
					// A short or malformed reply stops parsing here; stations already answered
					// keep their callbacks and the rest fall to zProcBat below.
					e.printStackTrace();
				}

				// Stations left in the list had no entry in the reply and are reported as
				// zErrID_NONE.
				zProcBat(mPacksID, ZPackageDef.zErrID_NONE);
				mList.clear();
			}
		}
	}
}

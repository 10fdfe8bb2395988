/*
 * Stand-in for the app's own server: the answer to each package. Every package is read and
 * written by the app's own package classes (com.caldara.zpackage.**): the request through its
 * zDeserialize, the response through its zServer* setters, or its response fields where it has
 * none. The books come from ZBookData; users (kept in a file so that a restart keeps them) and
 * messages are the server's own state.
 */
package server;

import com.caldara.zpackage.advertisement.v2.ZAdv_V1;
import com.caldara.zpackage.base.ZPackage;
import com.caldara.zpackage.book.zBooksRead_V1;
import com.caldara.zpackage.book.zBooksRead_V2;
import com.caldara.zpackage.brower.ZBooksBrower_V3;
import com.caldara.zpackage.brower.ZBooksSearch_V1;
import com.caldara.zpackage.brower.ZBooksUpdate_V1;
import com.caldara.zpackage.exit.zExit_V1;
import com.caldara.zpackage.localbook.ZLocalBook_V1;
import com.caldara.zpackage.login.ZLogin_V4;
import com.caldara.zpackage.message.zMessage_V1;
import com.caldara.zpackage.payment.ZPay_V3;
import com.caldara.zpackage.resourcedown.zResource_V1;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ZAnswers
{
	private final ZBookData mData;
	/** user name -> the ids handed out at login (the app sends them back with every call) */
	private final Map<String, String> mUsers = new LinkedHashMap<String, String>();
	private final File mUsersFile;
	/** user name -> messages not yet fetched */
	private final Map<String, List<zMessage_V1.zMessage>> mInbox = new HashMap<String, List<zMessage_V1.zMessage>>();
	private int mMessageId = 1;

	public ZAnswers(ZBookData data, File usersFile) throws IOException
	{
		mData = data;
		mUsersFile = usersFile;
		if (usersFile.isFile())
			for (String line : Files.readAllLines(usersFile.toPath(), Charset.forName("UTF-8")))
				if (line.indexOf('\t') > 0)
					mUsers.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
	}

	/**
	 * The package named, with the request read from body and the response filled; null when the
	 * server has no such package. ids is what the app sent beside the frame, base the server's
	 * own "http://host:port" as the app reaches it.
	 */
	public synchronized ZPackage zAnswer(String name, byte[] body, String ids, String base) throws Exception
	{
		String user = zUserOf(ids);
		ZPackage p;
		if (ZLogin_V4.NAME.equals(name))
			p = zLogin(new ZLogin_V4(), body, base);
		else if (zMessage_V1.NAME.equals(name))
			p = zMessage(new zMessage_V1(), body, user);
		else if (zResource_V1.NAME.equals(name))
			p = zResource(new zResource_V1(), base);
		else if (ZAdv_V1.NAME.equals(name))
			p = zAdv(new ZAdv_V1(), body, base);
		else if (ZPay_V3.NAME.equals(name))
			p = zPay(new ZPay_V3(), body, user);
		else if (ZBooksBrower_V3.NAME.equals(name))
			p = zBrower(new ZBooksBrower_V3(), body);
		else if (ZBooksUpdate_V1.NAME.equals(name))
			p = zUpdate(new ZBooksUpdate_V1(), body);
		else if (ZBooksSearch_V1.NAME.equals(name))
			p = zSearch(new ZBooksSearch_V1(), body);
		else if (zBooksRead_V2.NAME.equals(name))
			p = zRead2(new zBooksRead_V2(), body);
		else if (zBooksRead_V1.NAME.equals(name))
			p = zRead1(new zBooksRead_V1(), body);
		else if (ZLocalBook_V1.NAME.equals(name))
		{
			p = new ZLocalBook_V1();
			p.zGetRequestPackage().zDeserialize(body);
			zLog(name, user, Arrays.toString(((ZLocalBook_V1) p).zServerGetBook()));
		}
		else if (zExit_V1.NAME.equals(name))
		{
			p = new zExit_V1();
			zLog(name, user, "bye");
		}
		else
		{
			zLog(name, user, "unknown package");
			return null;
		}
		return p;
	}

	private String zUserOf(String ids)
	{
		for (Map.Entry<String, String> e : mUsers.entrySet())
			if (e.getValue().equals(ids))
				return e.getKey();
		return null;
	}

	private ZPackage zLogin(ZLogin_V4 p, byte[] body, String base) throws IOException
	{
		p.zGetRequestPackage().zDeserialize(body);
		String name = p.zServerGetUser();
		if (p.zServerIsCreateNewUser() || name.length() == 0)
		{
			int n = mUsers.size() + 1;
			while (mUsers.containsKey("user" + n))
				n++;
			name = "user" + n;
			mUsers.put(name, UUID.randomUUID().toString().replace("-", ""));
			FileWriter w = new FileWriter(mUsersFile, true);
			w.write(name + "\t" + mUsers.get(name) + "\n");
			w.close();
		}
		if (mUsers.containsKey(name))
		{
			p.zServerSetLoginState(ZLogin_V4.RLOGIN_OK);
			p.zServerSetUserName(name);
			p.zServerSetIds(mUsers.get(name));
		}
		else
		{
			p.zServerSetLoginState(ZLogin_V4.RLOGIN_ERR_NO_USER);
		}
		String[] app = mData.mApp;
		if (app != null && zInt(p.zServerGetAppVersionCode()) < zInt(app[0]))
			p.zServerSetVersionLatest(app[1], app[0], base + "/files/" + app[2], "1".equals(app[3]));
		zLog(ZLogin_V4.NAME, name, "state " + p.zClientGetLoginState() + ", app version " + p.zServerGetAppVersionCode());
		return p;
	}

	private ZPackage zMessage(zMessage_V1 p, byte[] body, String user)
	{
		p.zGetRequestPackage().zDeserialize(body);
		zMessage_V1.zMessage[] got = p.zServerGetMessage();
		if (got != null)
			for (zMessage_V1.zMessage m : got)
			{
				zLog(zMessage_V1.NAME, user, "from " + m.zSender + " to " + m.zReceiver + ": " + m.zMessage);
				if (mUsers.containsKey(m.zReceiver))
					zInbox(m.zReceiver).add(new zMessage_V1.zMessage(mMessageId++, m.zReceiver, m.zSender, m.zReplyId, m.zGetSendDate(), m.zMessage));
			}
		if (user == null)
			return p;
		List<zMessage_V1.zMessage> inbox = zInbox(user);
		if (!inbox.isEmpty())
		{
			p.zServerSetMessage(inbox.toArray(new zMessage_V1.zMessage[inbox.size()]));
			zLog(zMessage_V1.NAME, user, inbox.size() + " message(s) handed over");
			inbox.clear();
		}
		return p;
	}

	/** A user's waiting messages; the welcome messages wait there from the first look on. */
	private List<zMessage_V1.zMessage> zInbox(String user)
	{
		List<zMessage_V1.zMessage> inbox = mInbox.get(user);
		if (inbox == null)
		{
			inbox = new ArrayList<zMessage_V1.zMessage>();
			for (String[] w : mData.mWelcome)
				inbox.add(new zMessage_V1.zMessage(mMessageId++, user, w[0], 0, null, w[1]));
			mInbox.put(user, inbox);
		}
		return inbox;
	}

	private ZPackage zResource(zResource_V1 p, String base)
	{
		List<zResource_V1.zResourceData> items = new ArrayList<zResource_V1.zResourceData>();
		for (String[] r : mData.mResources)
			items.add(new zResource_V1.zResourceData(r[0], base + "/files/" + r[1], r[2], zInt(r[3]), r[4], ""));
		p.zSetData(items.toArray(new zResource_V1.zResourceData[items.size()]));
		return p;
	}

	/**
	 * Offers the one ad: to download while the app lacks it, as the title and default ad, played
	 * when the app has it and the last play is older than the ad's interval; any other ad the app
	 * has is deleted, and the plays it reports are taken.
	 */
	private ZPackage zAdv(ZAdv_V1 p, byte[] body, String base)
	{
		p.zGetRequestPackage().zDeserialize(body);
		String[] ad = mData.mAd;
		int idd = ad == null ? -1 : zInt(ad[0]);
		boolean has = false;
		List<Integer> del = new ArrayList<Integer>();
		if (p.zServerGetIdds() != null)
			for (int i : p.zServerGetIdds())
				if (i == idd)
					has = true;
				else
					del.add(i);
		int[] dels = null;
		if (!del.isEmpty())
		{
			dels = new int[del.size()];
			for (int i = 0; i < dels.length; i++)
				dels[i] = del.get(i);
		}
		ZAdv_V1.ZADDOWN down = (ad != null && !has && p.zServerGetIddsDowning() != idd)
				? new ZAdv_V1.ZADDOWN(idd, base + "/files/" + ad[1]) : null;
		int since = p.zServerGetSAfterLastAdvPlay();
		int play = (has && since >= 0 && since >= zInt(ad[3])) ? idd : -1;
		ZAdv_V1.ZADVBack[] back = p.zServerGetAdvBack();
		if (back != null)
			for (ZAdv_V1.ZADVBack b : back)
				zLog(ZAdv_V1.NAME, null, "played " + b);
		p.zServerSetInput(down, play, dels, idd, ad == null ? -1 : zInt(ad[2]), back);
		return p;
	}

	/** The products, ordered by this user; every payment reported stays unpaid. */
	private ZPackage zPay(ZPay_V3 p, byte[] body, String user) throws Exception
	{
		p.zGetRequestPackage().zDeserialize(body);
		Object[] actions = (Object[]) zGet(p.zGetRequestPackage(), "mActions");
		if (actions != null)
			for (Object a : actions)
				zLog(ZPay_V3.NAME, user, "order " + zGet(a, "order") + " action " + zGet(a, "action") + ": stays unpaid");
		List<ZPay_V3.OrderInfo> orders = new ArrayList<ZPay_V3.OrderInfo>();
		StringBuilder all = new StringBuilder(String.valueOf(user));
		for (ZBookData.Product pr : mData.mProducts)
		{
			orders.add(new ZPay_V3.OrderInfo(user + "-" + pr.mId, "", pr.mId, pr.mFen, pr.mName, pr.mDesc1, pr.mDesc2, null));
			all.append('|').append(pr.mId).append(pr.mFen).append(pr.mName).append(pr.mDesc1).append(pr.mDesc2);
		}
		zSet(p.zGetResponsePackage(), "mVersion", ZBookData.zVersion(all.toString()));
		zSet(p.zGetResponsePackage(), "mVersion2", 1L);
		zSet(p.zGetResponsePackage(), "mOrderInfo", orders.toArray(new ZPay_V3.OrderInfo[orders.size()]));
		return p;
	}

	/**
	 * The channel asked for, then the latest ("/0/0") and recommended ("/0/1") channels when the
	 * app's versions of them are not the server's.
	 */
	private ZPackage zBrower(ZBooksBrower_V3 p, byte[] body)
	{
		p.zGetRequestPackage().zDeserialize(body);
		ZBooksBrower_V3.sRequest rq = (ZBooksBrower_V3.sRequest) p.zGetRequestPackage();
		List<ZBooksBrower_V3.SubResponse> subs = new ArrayList<ZBooksBrower_V3.SubResponse>();
		String dir = rq.mDirBrower == null ? "" : rq.mDirBrower;
		ZBooksBrower_V3.SubResponse latest = zList(ZBooksBrower_V3.zChannelLatest, false);
		ZBooksBrower_V3.SubResponse recommend = zList(ZBooksBrower_V3.zChannelRecommend, true);
		if (ZBooksBrower_V3.zChannelLatest.equals(dir))
			subs.add(zRequested(latest, rq.mVersionInfo, dir));
		else if (ZBooksBrower_V3.zChannelRecommend.equals(dir))
			subs.add(zRequested(recommend, rq.mVersionInfo, dir));
		else
			subs.add(zChannel(dir, rq.mVersionInfo));
		if (!ZBooksBrower_V3.zChannelLatest.equals(dir) && latest.mVersionInfo != rq.mVersionChannelLatest)
			subs.add(zRequested(latest, rq.mVersionChannelLatest, ZBooksBrower_V3.zChannelLatest));
		if (!ZBooksBrower_V3.zChannelRecommend.equals(dir) && recommend.mVersionInfo != rq.mVersionChannelRecommend)
			subs.add(zRequested(recommend, rq.mVersionChannelRecommend, ZBooksBrower_V3.zChannelRecommend));
		p.zServerSetResponse(subs.toArray(new ZBooksBrower_V3.SubResponse[subs.size()]));
		zLog(ZBooksBrower_V3.NAME, null, dir + " -> " + subs.size() + " channel(s)");
		return p;
	}

	private static ZBooksBrower_V3.SubResponse zRequested(ZBooksBrower_V3.SubResponse sub, long version, String dir)
	{
		sub.mVersionInfoRequest = version;
		sub.mDirBrowerRequest = dir;
		return sub;
	}

	/** Latest (books by date) or recommended; items "1-2:1-Title", the book's channel ids before the colon. */
	private ZBooksBrower_V3.SubResponse zList(String dir, boolean recommended)
	{
		ZBooksBrower_V3.SubResponse sub = new ZBooksBrower_V3.SubResponse();
		sub.mDirBrower = dir;
		StringBuilder all = new StringBuilder(dir);
		for (ZBookData.Book b : mData.zBooksByDate())
		{
			if (recommended && !b.mRecommended)
				continue;
			ZBooksBrower_V3.SubResponse.Item it = sub.zNewItem();
			it.Name = ZBookData.zIdsString(b.mChannel.mIds) + ":" + b.zName();
			it.Introduction = b.mIntroduction;
			sub.mItems.add(it);
			all.append('|').append(it.Name).append(it.Introduction);
		}
		sub.mVersionInfo = ZBookData.zVersion(all.toString());
		return sub;
	}

	/** A channel: its sub-channels "N-Title", or, for an end channel, its books "N-Title". */
	private ZBooksBrower_V3.SubResponse zChannel(String dir, long version)
	{
		ZBooksBrower_V3.SubResponse sub = zRequested(new ZBooksBrower_V3.SubResponse(), version, dir);
		ZBookData.Channel ch = mData.zChannel(ZBookData.zPathIds(dir));
		if (ch == null)
		{
			sub.mDirBrower = dir;
			sub.mIsChannelEnd = true;
			sub.mVersionInfo = ZBookData.zVersion(dir);
			return sub;
		}
		sub.mDirBrower = ch.zNamedPath();
		sub.mIsChannelEnd = ch.zIsEnd();
		StringBuilder all = new StringBuilder(sub.mDirBrower);
		for (ZBookData.Channel c : ch.mSubs)
			zAddItem(sub, c.zName(), c.mIntroduction, all);
		if (ch.mSubs.isEmpty())
			for (ZBookData.Book b : ch.mBooks)
				zAddItem(sub, b.zName(), b.mIntroduction, all);
		sub.mVersionInfo = ZBookData.zVersion(all.toString());
		return sub;
	}

	private static void zAddItem(ZBooksBrower_V3.SubResponse sub, String name, String introduction, StringBuilder all)
	{
		ZBooksBrower_V3.SubResponse.Item it = sub.zNewItem();
		it.Name = name;
		it.Introduction = introduction;
		sub.mItems.add(it);
		all.append('|').append(name).append(introduction);
	}

	/**
	 * Books updated today (type 1), yesterday (3) or all, newest first (2), within the channels
	 * asked for (none: all), at most the number asked for.
	 */
	private ZPackage zUpdate(ZBooksUpdate_V1 p, byte[] body) throws Exception
	{
		p.zGetRequestPackage().zDeserialize(body);
		int type = (Integer) zGet(p.zGetRequestPackage(), "mType");
		int max = (Integer) zGet(p.zGetRequestPackage(), "mMax_items");
		int[][] idss = (int[][]) zGet(p.zGetRequestPackage(), "mIdss");
		List<ZBooksUpdate_V1.ZItem> items = new ArrayList<ZBooksUpdate_V1.ZItem>();
		StringBuilder all = new StringBuilder("" + type);
		for (ZBookData.Book b : mData.zBooksByDate())
		{
			boolean day = type == ZBooksUpdate_V1.TYPE_DAY ? b.mDaysAgo == 0
					: type == ZBooksUpdate_V1.TYPE_YESTERDAY ? b.mDaysAgo == 1 : type == ZBooksUpdate_V1.TYPE_LASTEST;
			if (!day || !zIn(b.mChannel.mIds, idss) || (max > 0 && items.size() >= max))
				continue;
			items.add(new ZBooksUpdate_V1.ZItem(b.mChannel.mIds, b.zName(), b.mIntroduction));
			all.append('|').append(ZBookData.zIdsString(b.mChannel.mIds)).append(b.zName());
		}
		zSet(p.zGetResponsePackage(), "mVersion", ZBookData.zVersion(all.toString()));
		zSet(p.zGetResponsePackage(), "mItems", items.toArray(new ZBooksUpdate_V1.ZItem[items.size()]));
		zLog(ZBooksUpdate_V1.NAME, null, "type " + type + " -> " + items.size() + " book(s)");
		return p;
	}

	/** ids lie in one of the channels idss (a null or empty idss takes all). */
	private static boolean zIn(int[] ids, int[][] idss)
	{
		if (idss == null || idss.length == 0)
			return true;
		for (int[] in : idss)
			if (in != null && in.length <= ids.length && Arrays.equals(in, Arrays.copyOf(ids, in.length)))
				return true;
		return false;
	}

	/** Books whose title or introduction holds the key, ignoring case. */
	private ZPackage zSearch(ZBooksSearch_V1 p, byte[] body) throws Exception
	{
		p.zGetRequestPackage().zDeserialize(body);
		String key = String.valueOf(zGet(p.zGetRequestPackage(), "mKeyString")).trim().toLowerCase();
		int max = (Integer) zGet(p.zGetRequestPackage(), "mMaxCount");
		List<ZBooksSearch_V1.ZItem> items = new ArrayList<ZBooksSearch_V1.ZItem>();
		for (ZBookData.Book b : mData.mBooks)
			if (key.length() > 0 && (max <= 0 || items.size() < max)
					&& (b.mTitle.toLowerCase().contains(key) || b.mIntroduction.toLowerCase().contains(key)))
				items.add(new ZBooksSearch_V1.ZItem(b.mChannel.mIds, b.zName(), b.mIntroduction));
		zSet(p.zGetResponsePackage(), "mItems", items.toArray(new ZBooksSearch_V1.ZItem[items.size()]));
		zLog(ZBooksSearch_V1.NAME, null, "\"" + key + "\" -> " + items.size() + " book(s)");
		return p;
	}

	/** The sections from start, as many as asked (10 when not said); a paid book: "no permission.". */
	private ZPackage zRead2(zBooksRead_V2 p, byte[] body)
	{
		p.zGetRequestPackage().zDeserialize(body);
		ZBookData.Book b = mData.zBook(p.zServerGetPath());
		int start = Math.max(0, p.zServerSectionRequestStart());
		if (b == null)
			p.zServerSetResponse(zBooksRead_V2.zERR_NOFILE, 0, 0, start, null);
		else if (b.mPaid)
			p.zServerSetResponse(zBooksRead_V2.zErr_PERMISSION, 0, 0, start, null);
		else if (b.mSections.isEmpty())
			p.zServerSetResponse(zBooksRead_V2.zErr_NOSECTION, b.mVersion, 0, start, null);
		else
			p.zServerSetResponse(null, b.mVersion, b.mSections.size(), start,
					zPage(b, start, p.zServerSectionRequestLen()));
		zLog(zBooksRead_V2.NAME, null, p.zServerGetPath() + " from " + start + ": "
				+ (p.zClientGetErrInfo() != null ? p.zClientGetErrInfo() : p.zClientGetResponseCount() + " section(s)"));
		return p;
	}

	/**
	 * The older read: the same pages, but its sections count from 1 (zBookReader); a paid or
	 * missing book has no sections.
	 */
	private ZPackage zRead1(zBooksRead_V1 p, byte[] body)
	{
		p.zGetRequestPackage().zDeserialize(body);
		zBooksRead_V1.sRequest rq = (zBooksRead_V1.sRequest) p.zGetRequestPackage();
		zBooksRead_V1.sResponse rs = (zBooksRead_V1.sResponse) p.zGetResponsePackage();
		ZBookData.Book b = mData.zBook(rq.mPath);
		rs.msection_start = Math.max(1, rq.msection_start);
		rs.mSections = new ArrayList<String>();
		if (b != null && !b.mPaid)
		{
			rs.mfile_sections = b.mSections.size();
			rs.mSections = zPage(b, rs.msection_start - 1, rq.msection_length);
		}
		zLog(zBooksRead_V1.NAME, null, rq.mPath + " from " + rs.msection_start + ": " + rs.mSections.size() + " section(s)");
		return p;
	}

	private static ArrayList<String> zPage(ZBookData.Book b, int start, int len)
	{
		if (len <= 0)
			len = zBooksRead_V2.zDEFAULT_REQUEST_CNT;
		int end = Math.min(b.mSections.size(), start + len);
		return new ArrayList<String>(start < end ? b.mSections.subList(start, end) : new ArrayList<String>());
	}

	private static int zInt(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/** A field of a package part that has no accessor for the server. */
	private static Object zGet(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void zSet(Object o, String name, Object value) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static void zLog(String name, String user, String what)
	{
		System.out.println(name + (user != null ? " [" + user + "] " : " ") + what);
	}
}

/*
 * Stand-in for the app's own server: its data folder (stubs/server/data). Reads the channel tree,
 * the books and their texts, the products, the welcome messages, the ad, the newest app and the
 * listed resources from plain text files, once, at start-up. Lines starting with '#' are notes.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZBookData
{
	public static class Channel
	{
		public final int[] mIds;
		public final String mTitle;
		public final String mIntroduction;
		public final List<Channel> mSubs = new ArrayList<Channel>();
		public final List<Book> mBooks = new ArrayList<Book>();

		Channel(int[] ids, String title, String introduction)
		{
			mIds = ids;
			mTitle = title;
			mIntroduction = introduction;
		}

		/** "N-Title", N being the last of its ids. */
		public String zName()
		{
			return mIds[mIds.length - 1] + "-" + mTitle;
		}

		/** Its path with the last part named, e.g. "/1/2-Night tales"; the root is "/0". */
		public String zNamedPath()
		{
			if (mIds.length == 1 && mIds[0] == 0)
				return "/0";
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < mIds.length - 1; i++)
				s.append('/').append(mIds[i]);
			return s.append('/').append(zName()).toString();
		}

		public boolean zIsEnd()
		{
			return mSubs.isEmpty() && !(mIds.length == 1 && mIds[0] == 0);
		}
	}

	public static class Book
	{
		public final Channel mChannel;
		public final int mIndex;
		public final String mTitle;
		public final String mIntroduction;
		public final boolean mPaid;
		public final boolean mRecommended;
		public final int mDaysAgo;
		public final List<String> mSections;
		public final long mVersion;

		Book(Channel channel, int index, String title, String introduction, boolean paid, boolean recommended,
				int daysAgo, List<String> sections)
		{
			mChannel = channel;
			mIndex = index;
			mTitle = title;
			mIntroduction = introduction;
			mPaid = paid;
			mRecommended = recommended;
			mDaysAgo = daysAgo;
			mSections = sections;
			mVersion = zVersion(title + sections);
		}

		/** "N-Title", N being its place in its channel. */
		public String zName()
		{
			return mIndex + "-" + mTitle;
		}
	}

	public static class Product
	{
		public final String mId, mName, mDesc1, mDesc2;
		public final int mFen;

		Product(String[] f)
		{
			mId = f[0];
			mFen = Integer.parseInt(f[1]);
			mName = f[2];
			mDesc1 = f[3];
			mDesc2 = f[4];
		}
	}

	public final File mDir;
	public final Channel mRoot = new Channel(new int[] { 0 }, "", "");
	public final List<Book> mBooks = new ArrayList<Book>();
	public final List<Product> mProducts = new ArrayList<Product>();
	/** sender, text */
	public final List<String[]> mWelcome = new ArrayList<String[]>();
	/** id, zip file, minutes offline before the default ad, seconds between asked plays */
	public final String[] mAd;
	/** version code, what is new, file, Wi-Fi only */
	public final String[] mApp;
	/** name, file, format, type, introduction */
	public final List<String[]> mResources;

	public ZBookData(File dir) throws IOException
	{
		mDir = dir;
		for (String[] f : zRead("channels.txt"))
		{
			int[] ids = zPathIds(f[0]);
			Channel parent = zChannel(Arrays.copyOf(ids, ids.length - 1));
			if (parent == null)
				parent = mRoot;
			parent.mSubs.add(new Channel(ids, f[1], f[2]));
		}
		for (String[] f : zRead("books.txt"))
		{
			Channel ch = zChannel(zPathIds(f[1]));
			if (ch == null)
				throw new IOException("books.txt: no channel " + f[1]);
			String text = new String(Files.readAllBytes(new File(new File(dir, "books"), f[0]).toPath()), Charset.forName("UTF-8"));
			List<String> sections = new ArrayList<String>();
			for (String s : text.split("\\n\\s*\\n"))
				if (s.trim().length() > 0)
					sections.add(s.trim());
			Book b = new Book(ch, ch.mBooks.size() + 1, f[2], f[3], "1".equals(f[4]), "1".equals(f[5]),
					Integer.parseInt(f[6]), sections);
			ch.mBooks.add(b);
			mBooks.add(b);
		}
		for (String[] f : zRead("products.txt"))
			mProducts.add(new Product(f));
		mWelcome.addAll(zRead("messages.txt"));
		List<String[]> ads = zRead("ad.txt");
		mAd = ads.isEmpty() ? null : ads.get(0);
		List<String[]> apps = zRead("app.txt");
		mApp = apps.isEmpty() ? null : apps.get(0);
		mResources = zRead("resources.txt");
	}

	private List<String[]> zRead(String name) throws IOException
	{
		List<String[]> r = new ArrayList<String[]>();
		File f = new File(mDir, name);
		if (!f.isFile())
			return r;
		for (String line : Files.readAllLines(f.toPath(), Charset.forName("UTF-8")))
		{
			if (line.trim().length() == 0 || line.startsWith("#"))
				continue;
			String[] parts = line.split("\\|", -1);
			for (int i = 0; i < parts.length; i++)
				parts[i] = parts[i].trim();
			r.add(parts);
		}
		return r;
	}

	/** The numbers that lead each part of a path: "/1/2-Night tales" gives {1, 2}; "/", "" give {0}. */
	public static int[] zPathIds(String path)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : (path == null ? "" : path).split("/"))
		{
			int n = 0, i = 0;
			while (i < part.length() && Character.isDigit(part.charAt(i)))
				n = n * 10 + (part.charAt(i++) - '0');
			if (i > 0)
				ids.add(n);
		}
		if (ids.isEmpty())
			ids.add(0);
		int[] r = new int[ids.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = ids.get(i);
		return r;
	}

	/** The channel of these ids ({0} is the root), or null. */
	public Channel zChannel(int[] ids)
	{
		if (ids.length == 0 || (ids.length == 1 && ids[0] == 0))
			return mRoot;
		Channel ch = mRoot;
		for (int i = 0; i < ids.length && ch != null; i++)
		{
			Channel next = null;
			for (Channel sub : ch.mSubs)
				if (sub.mIds[i] == ids[i])
					next = sub;
			ch = next;
		}
		return ch;
	}

	/** The book of a path such as "/1/2/1-The Lantern Keeper": its channel's ids, then its number or title. */
	public Book zBook(String path)
	{
		if (path == null)
			return null;
		int pos = path.lastIndexOf('/');
		if (pos < 0)
			return null;
		Channel ch = zChannel(zPathIds(path.substring(0, pos)));
		if (ch == null)
			return null;
		String last = path.substring(pos + 1);
		for (Book b : ch.mBooks)
			if (b.zName().equals(last) || b.mTitle.equals(last))
				return b;
		if (last.length() > 0 && Character.isDigit(last.charAt(0)))
			for (Book b : ch.mBooks)
				if (b.mIndex == zPathIds(last)[0])
					return b;
		return null;
	}

	/** Books, the most recently updated first (the order of books.txt among equals). */
	public List<Book> zBooksByDate()
	{
		List<Book> r = new ArrayList<Book>(mBooks);
		Collections.sort(r, new Comparator<Book>()
		{
			@Override
			public int compare(Book a, Book b)
			{
				return a.mDaysAgo - b.mDaysAgo;
			}
		});
		return r;
	}

	/** "1-2", as the app joins ids. */
	public static String zIdsString(int[] ids)
	{
		StringBuilder s = new StringBuilder();
		for (int id : ids)
			s.append(s.length() > 0 ? "-" : "").append(id);
		return s.toString();
	}

	/** A version number for a content: the same text gives the same number, never 0. */
	public static long zVersion(String content)
	{
		return (content.hashCode() & 0xffffffffL) + 1;
	}
}

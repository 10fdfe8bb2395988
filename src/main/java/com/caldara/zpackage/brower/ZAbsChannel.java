/*
 * Abstract holder for a channel: an id array, a version, a title, an end flag and a list of
 * ZChannelItem, all fixed at construction. It also has a volatile flag that any thread can switch
 * to say whether the channel should be updated. The id array and item list are kept and returned
 * as the same objects, except that zGetChannelItems builds a new array.
 */
package com.caldara.zpackage.brower;

import java.util.ArrayList;
import java.util.List;

import zz.collection.mutable.ZLinkedList;

/**
 * <pre>
 * 抽象的频道vo对象，规定需要实现的方法和序列化
 * </pre>
 * 
 *
 */
public abstract class ZAbsChannel implements java.io.Serializable, Cloneable {
	private static final long serialVersionUID = 6313972228404952724L;
	/**
	 * 开关标志，决定是否对该频道进行频道更新
	 */
	private volatile boolean mIsUpdating = true;

	/** 频道id列表 */
	private final int[] mIds;
	/** 频道版本号 */
	private final long mVersion;
	/** 频道标题 */
	private final String mTitle;
	/** 频道是否结束 */
	private final boolean mIsEnd;
	/** 频道内容项 */
	private final List<ZChannelItem> mItems;

	public ZAbsChannel(int[] ids, long version, String title, boolean isEnd, List<ZChannelItem> items) {
		this.mIds = ids;
		this.mVersion = version;
		this.mTitle = title;
		this.mIsEnd = isEnd;
		// A null item list becomes an empty ArrayList, so zSize and the item getters never meet
		// null.
		if (items == null) {
			this.mItems = new ArrayList<ZChannelItem>();
		} else {
			this.mItems = items;
		}
	}

	public boolean zIsUpdating() {
		return mIsUpdating;
	}

	public void zSetUpdating(boolean isUpdating) {
		mIsUpdating = isUpdating;
	}

	public int[] zGetIds() {
		return mIds;
	}

	public String zGetIdsString() {
		String id;
		// A null id array is shown as "0". Otherwise each id is added to a ZLinkedList, and the
		// text comes from its mkString with "-".
		if (mIds == null) {
			id = "0";
		} else {
			ZLinkedList<Integer> idList = new ZLinkedList<Integer>();
			for (int i : mIds) {
				idList.adQ(i);
			}
			id = idList.mkString("-");
		}
		return id;

	}

	public long zGetVesion() {
		return mVersion;

	}

	public String zGetTitle() {
		return mTitle;

	}

	public boolean zIsEnd() {
		return mIsEnd;
	}

	public int zSize() {
		return mItems.size();
	}

	public ZChannelItem zGetChannelItem(int index) {
		// Out-of-range indexes, negatives included, return null instead of throwing.
		if (index >= 0 && index < mItems.size()) {
			return mItems.get(index);
		}
		return null;
	}

	public ZChannelItem[] zGetChannelItems() {
		return mItems.toArray(new ZChannelItem[mItems.size()]);
	}

	public List<ZChannelItem> zGetChannelItemsList() {
		return mItems;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so a clone shares the id array and the item list
		// with the original.
		return super.clone();
	}

	public boolean ZItemsEquals(ZAbsChannel o) {
		// Counts as equal when o is this object or has the same version. Titles, ids and items are
		// not compared, and null gives false.
		return (o == null) ? false : ((o == this) ? true : (this.zGetVesion() == o.zGetVesion()) ? true : false);

	}

}

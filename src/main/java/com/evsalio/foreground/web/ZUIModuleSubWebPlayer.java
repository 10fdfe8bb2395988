/*
 * Shows the state of a remote web player: a title, a list of section names with the playing one in
 * red, and a player bar with pause state and progress. zOnUpdateUI looks up ZRemoteWebPlayer
 * through the parent's proxy and pushes its title, sections and bar state into the views. Bar
 * buttons and long-pressing a row go back through the same lookup to pause, play or change the
 * section. A single tap on the list toggles the bar, and XBarHideHandler hides it 5 seconds after
 * it appears or after the bar last reports activity.
 */
package com.evsalio.foreground.web;

import android.content.Intent;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivitySettings_z6;
import com.evsalio.common.module.ZRemoteWebPlayer;
import com.evsalio.foreground.ZUIModuleExSub;
import com.evsalio.zview.ZViewTitle;
import com.evsalio.zview.ZViewXPlayerBar;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zVtm;

import java.io.Serializable;

import zz.ZF;
import zz.collection.ZArray;

public class ZUIModuleSubWebPlayer extends ZUIModuleExSub implements AdapterView.OnItemLongClickListener,View.OnTouchListener,ZViewXPlayerBar.zViewPlayerBarResetTime ,ZViewXPlayerBar.zViewXNetPlayerBarEvent,ZViewXPlayerBar.zViewXNetSetEvent{
	private ZViewTitle mZViewTitle = null;
	private String mTitle;
	private ListView mListView = null;
	private ZViewXPlayerBar mZViewXPlayerBar = null;
	// Hides the player bar after a period without user interaction
	class XBarHideHandler extends ZHandler {
		/**
		 * Message code that handleMessage treats as "hide the bar"; every path that schedules it
		 * removes the pending one first, so only one countdown is pending at a time.
		 */
		final static int HIDE = 2;
		/**
		 * Countdown length in milliseconds; zReCount and zEvent both restart from it.
		 */
		final static int HIDE_TIMEMS = 5000;
		
		long zLastLiveMs = System.currentTimeMillis();
		
		@Override
		public void handleMessage(Message msg) {
			// The visibility check makes a late HIDE harmless when the bar is already gone or was
			// never set up.
			if(msg.what == HIDE && mZViewXPlayerBar != null 
					&& mZViewXPlayerBar.getVisibility() == View.VISIBLE){
				mZViewXPlayerBar.setVisibility(View.GONE);
			}
		}
		
		private void zInit(long liveTime){
			zLastLiveMs = liveTime;
			long curr  = System.currentTimeMillis();
			if(curr - zLastLiveMs > HIDE_TIMEMS){
				if(mZViewXPlayerBar.getVisibility() == View.VISIBLE){
					mZViewXPlayerBar.setVisibility(View.GONE);
				}
			}else{
				// The delay is the time already elapsed since liveTime, so a liveTime 2000 ms old
				// posts HIDE after 2000 ms.
				handler.sendEmptyMessageDelayed(HIDE,curr - zLastLiveMs);
				if(mZViewXPlayerBar.getVisibility() != View.VISIBLE){
					mZViewXPlayerBar.setVisibility(View.VISIBLE);
					zOnUpdateUI();
				}
			}
		}
		
		public void zReCount(){
			zLastLiveMs = System.currentTimeMillis();
			// Dropping the pending HIDE first means each call restarts the 5000 ms wait instead of
			// adding a second timer.
			handler.removeMessages(HIDE);
			handler.sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
		}
		public void zClose(){
			handler.removeMessages(HIDE);
		}
		
		/**
		 * Toggles the bar on a tap: hidden becomes visible, refreshed and scheduled to hide;
		 * visible becomes hidden at once. Returns true only when no bar exists.
		 */
		boolean zEvent(){
			boolean result = false;
			handler.removeMessages(HIDE);
			if(mZViewXPlayerBar == null){
				result  = true;
			}else if(mZViewXPlayerBar.getVisibility() != View.VISIBLE){
				zLastLiveMs = System.currentTimeMillis();
				mZViewXPlayerBar.setVisibility(View.VISIBLE);
				zOnUpdateUI();
				handler.sendEmptyMessageDelayed(HIDE, HIDE_TIMEMS);
			}else{
				// Setting zLastLiveMs to 0 marks the bar as inactive; no HIDE is posted because
				// the bar is already hidden.
				zLastLiveMs = 0;
				mZViewXPlayerBar.setVisibility(View.GONE);
			}
			return result ;
		}
	}
	private final XBarHideHandler mXBarHideHandler = new XBarHideHandler();
	/**
	 * Feeds list touches to MyOnGestureListener; only single taps act.
	 */
	private final GestureDetector mMyGestureDetector = new GestureDetector(new MyOnGestureListener());

	@Override
	protected void zOnStart(View v) {
		zInit(v);

	}
	private void zInit(View v){
		mZViewXPlayerBar = (ZViewXPlayerBar)v.findViewById(R.id.zxplayer_bar);
		// The bar reports pause, play, index, settings, back and reset-time events to this module.
		mZViewXPlayerBar.zSetInterface(this);
		mZViewTitle = (ZViewTitle)v.findViewById(R.id.ztitle_xplayer);

		mListView = (ListView)v.findViewById(R.id.zxplayer_contents);
		mListView.setFooterDividersEnabled(false);
		mListView.setHeaderDividersEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		// A cache colour hint of 0 and a null divider let the list draw plainly over its
		// background.
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		
		mListView.setOnItemLongClickListener(this);
		// Touches go to the gesture detector first; when it returns false the list still scrolls
		// and receives long clicks.
		mListView.setOnTouchListener(this);
	}
	@Override
	public int zGetViewId() {
		return R.id.z_web_player;
	}
	
	@Override
	public void zOnUpdateUI(){
		ZRemoteWebPlayer rpc = zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class);
		// Without a remote player nothing is refreshed, so views keep their last content.
		if(rpc == null) return;
		String title = rpc.zWPGetTitle();
		title = title == null ? "" : title;
		// The title view is only rewritten when the text differs; a null title is treated as "".
		if(!title.equals(mTitle)){
			mTitle = title;
			mZViewTitle.zSetTitle(title);
		}
		String[] sections = rpc.zWPSections();
		ZListViewAdapter la = (ZListViewAdapter)mListView.getAdapter();
		// The adapter is rebuilt only when the section list changed, so focus-only updates reuse
		// the existing rows.
		if(la == null || la.hasSectionChanged(sections)){
			la = new ZListViewAdapter(sections);
			mListView.setAdapter(la);
		}
		la.mFocusId = rpc.zWPSectionIDPlaying();
		la.notifyDataSetChanged();
		if(rpc.zWPIsPause()){
			// While paused, the list scrolls so the playing row sits 10 pixels below the top.
			mListView.setSelectionFromTop(la.mFocusId, 10);
		}
		zOnUpdateBar(rpc);
	}
	public void zOnUpdateBar(ZRemoteWebPlayer rpc){
		if(mZViewXPlayerBar == null) return;
		mZViewXPlayerBar.zSetPauseState(rpc.zWPIsPause());
		String[] sections = rpc.zWPSections();
		// A null section list counts as 0 sections; the count is passed twice alongside the
		// playing section ID.
		int count = sections == null?0:sections.length;
		mZViewXPlayerBar.zSetProgress(count, rpc.zWPSectionIDPlaying(), count);
	}
	@Override
	public Class<? extends Serializable> zGetClassCacheType() {
		return null;
	}


	@Override
	public void zXNetPlayerBarEventOnPause() {
		try{
			// If the lookup returns null, the call throws a NullPointerException, which is caught
			// and printed, so the tap does nothing.
			zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class).zWPSetPause(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void zXNetPlayerBarEventOnPlay() {
		try{
			zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class).zWPSetPause(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void zXNetPlayerBarEventOnSetIndex(int index) {
		try{
			ZRemoteWebPlayer wp = zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class);
			wp.zWPSetSectionID(index);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void zViewXNetEventOnSet() {
		Intent intent = new Intent();
		intent.setClass(zGetParent().zGetActivity(), ZActivitySettings_z6.class);
		// CLEAR_TOP brings an existing settings activity forward by clearing the activities above
		// it rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		zGetParent().zGetActivity().startActivity(intent);
	}

	@Override
	public void zViewXNetEventOnBack() {
		// Going back shows the web page module and hides this one; both are found through the
		// parent.
		zGetParent().zGetZUIModuleExSub(ZUIModuleExSubWebPage.class).zGetView().setVisibility(View.VISIBLE);
		zGetParent().zGetZUIModuleExSub(ZUIModuleSubWebPlayer.class).zGetView().setVisibility(View.GONE);
	}
	class ZListViewAdapter extends BaseAdapter{
		/**
		 * Position of the playing section; -1 means no row is drawn in red.
		 */
		int mFocusId = -1;
		private Integer mTextColorNormal = null;
		final ZArray<String> mSections;
		public ZListViewAdapter(String[] sections){
			// A null section array gives an empty list; otherwise each entry gets "\r\n" appended.
			mSections = sections == null?new ZArray<String>(0):new ZArray<String>(sections).map(new ZF<String, String>(){
				@Override
				public String f(String s) {
					return s+"\r\n";
				}});
		}
		/**
		 * The stored entries carry the "\r\n" suffix, so "Intro" matches "Intro\r\n" and no
		 * other. A null argument always counts as changed.
		 */
		boolean hasSectionChanged(String[] sections){
			boolean result = false;
			// A length mismatch is a change, with no element comparison needed.
			if(sections == null || mSections.length() != sections.length){
				result = true;
			}else{
			for(int i = 0;i < sections.length;i ++){
				if(!mSections.get(i).equals(sections[i] + "\r\n")){
					result = true;
					break;
				}
			}
			}
			return result;
		}
		@Override
		public int getCount() {
			return mSections.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = null;
			if(convertView == null){
				// New rows are plain TextViews at 17sp; recycled rows are reused as they are.
				tv = new TextView(zGetParent().zGetActivity());
				tv.setTextSize(17);
			}else{
				tv = (TextView)convertView;
			}
			ZRemoteWebPlayer rpc = zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class);
			if(rpc != null){
				String text = mSections.get(position);
				if(text != null){
					// Rows not already indented get a leading tab, so "Intro\r\n" is shown as
					// "\tIntro\r\n".
					if(!text.startsWith("\t") && !text.startsWith(" "))
						text = "\t" + text;
					int clr;
					if(position == mFocusId)
						clr = zGetParent().zGetActivity().getResources().getColor(R.color.red);
					else{
						// The normal colour is resolved once and cached for later rows.
						if(mTextColorNormal == null)
							mTextColorNormal = zGetParent().zGetActivity().getResources().getColor(R.color.z_text_black_dark);
						clr = mTextColorNormal;
					}
					// A 2-pixel white shadow offset by 1 pixel keeps the text readable.
					tv.setShadowLayer(2, 1.0f, 1.0f, 0xffffffff);
					tv.setTextColor(clr);
					tv.setText(zVtm.zVtmString2Display(text));
					convertView = tv;
				}
			}
			return tv;
		}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returns true, consuming the long click, only when the section change call completes
		// without an exception.
		boolean result = false;
		try{
			ZRemoteWebPlayer wp = zGetParent().zProxy().zLookup(ZRemoteWebPlayer.class);
			wp.zWPSetSectionID(position);
			result = true ;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result ;
	}
	
	class MyOnGestureListener implements GestureDetector.OnGestureListener{
	    public boolean onDown(MotionEvent e) {
			return false;
		}
		public boolean onFling(MotionEvent e1, 
				              MotionEvent e2,
				                  float velocityX,
				                  float velocityY) {
			return false;
		}
		public void onLongPress(MotionEvent e) {
			
		}
		public boolean onScroll(MotionEvent e1, 
				               MotionEvent e2,
				               float distanceX,
				               float distanceY) {
			return false;
		}
		public void onShowPress(MotionEvent e) {
			
		}
		public boolean onSingleTapUp(MotionEvent e) {
	
			// The result of zEvent is returned, so a tap is reported as consumed only when no bar
			// exists.
			return mXBarHideHandler != null?mXBarHideHandler.zEvent():false;
		}
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mMyGestureDetector.onTouchEvent(event);
	}
	@Override
	public void zOnPlayerBarResetTime() {
		if(mXBarHideHandler != null){
			// Bar interaction restarts the 5-second hide countdown.
			mXBarHideHandler.zReCount();
		}
	}

}

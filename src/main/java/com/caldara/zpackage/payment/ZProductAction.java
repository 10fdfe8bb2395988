/*
 * Client-side entry point for in-app purchases. It holds the product list and MMInfo received from
 * the server, records payment steps in ZPayLog, and syncs that log through MYStation. Before each
 * send, the pending log actions are copied into the request. The reply's error id is posted to a
 * handler. On success the handler removes the sent actions from the log, takes the new product
 * list when versions differ, stores the versions, and sends again if more actions are pending.
 * mUpdating allows one exchange in flight at a time.
 */
package com.caldara.zpackage.payment;

import android.content.Context;
import android.os.Message;

import com.dravono.ZLog;
import com.caldara.terminal.io.ZHandler;
import com.caldara.zpackage.base.zCommStation;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZProductAction{
	public static final String ZKEY_APP="key_zapp";//标识radle中的key
	private ZPay_V3.OrderInfo[] mOrderInfos=null;
	private ZPay_V3.MMInfo mMMInfo=null;
	private final ZPayLog mZPayLog=ZPayLog.zGet();
	
	private MYStation mMYStation;
	
	
	public ZProductAction(final Context context){
		mMYStation = new MYStation(context);
	}
	
	public void zClose(){
		if(mMYStation!=null){
			mMYStation.zRelease();
			mMYStation=null;
		}
	}
	
	public synchronized ZPay_V3.MMInfo zGetMMInfo(){
		return mMMInfo==null?null:mMMInfo;
	}
	/**
	 * Returns a new array without the null slots left by bought products; the result is null if
	 * the object is closed, has no list, or every slot is null.
	 */
	public synchronized ZPay_V3.OrderInfo[] zGetProducts(){
		ZPay_V3.OrderInfo[] infos=null;
		
		if(mMYStation!=null && mOrderInfos!=null){
			final List<ZPay_V3.OrderInfo> itms=new LinkedList<ZPay_V3.OrderInfo>();
			for(ZPay_V3.OrderInfo or:mOrderInfos){
				if(or!=null)
					itms.add(or);
			}
			if(itms.size()>0)
				infos=itms.toArray(new ZPay_V3.OrderInfo[itms.size()]);
		}

		return infos;
	}
	
	public synchronized void zStartPay(final ZPay_V3.OrderInfo oi){//开始支付
		mZPayLog.zStartPay(oi);
	}
	public synchronized void zPayCannel(){//支付取消
		mZPayLog.zPayCanncel();
	}
	public synchronized ZPayLog.ZPayActionSuccess[] zGetPayActionSuccess(){//获取支付的成功的记录
		return mZPayLog.zGetPaySuccesActions();
	}
	public synchronized Object zGetPayValue(final String key){
		return null;
	}
	public synchronized void zSetPayValue(final String key,final Map<String, Object> map){
		
	}

	
	/**
	 * After a success, the paid product is nulled in the list and a refresh is requested from the
	 * server.
	 */
	public synchronized void zPaySucces(){//支付成功
		mZPayLog.zPaySucces();
		ZPayLog.ZPayAction pa=mZPayLog.zGetLastPayAction();
		if(pa==null)
			ZLog.error("err paysucces.");
		else
			zSetProductInvalid(pa.mOrderInfo.order);	
	}
	
	/**
	 * Unsynchronized and does not remove any product from the list, unlike zPaySucces.
	 */
	public void zPaySuccesByMM(final ZPay_V3.OrderInfo order,final String info){//移动MM成功
		mZPayLog.zPaySuccesByMM(order, info);
	}
	
	
	
	//成功支付后，将商品设为无效
	private synchronized void zSetProductInvalid(final String order){
		if(order!=null && mOrderInfos!=null && mOrderInfos.length>0){
			for(int i=0;i<mOrderInfos.length;++i){
				if(mOrderInfos[i]!=null && order.equals(mOrderInfos[i].order)){
					mOrderInfos[i]=null;
					if(mMYStation!=null){
						// Resetting to 0 forces a list refresh: if the server reports version 5,
						// the handler sees 0 != 5 and replaces mOrderInfos.
						mMYStation.mPack.mZRe.mVersion=0;
						mMYStation.zSendPackage();//开始更新一下
					}
				}
			}
		}
	}
	
	
	
	class MYStation extends zCommStation{
		 private volatile boolean mUpdating=false;
		 private ZPayLog.ZPayAction[] mZPayActions=null;
		 List<Map<String, Object>> mZPayOthers=null;
		 
		 @Override
		 protected void OnCallBack(int PackageID, int ErrId) {
			 // Posts the error id so handleMessage runs on the handler's thread; 0 means success.
			 mHandler.handler.sendEmptyMessage(ErrId);
		}
		 
		 @Override
		 public boolean OnSendMsg(int mPackageSID, String zGetPackageName) {
			 // When busy or closed it uses the base behaviour; otherwise it only refreshes the
			 // request's actions and reports true without calling the base method.
			 if(mUpdating || mMYStation==null){//正在更新或者不存在了，忽略
				 return super.OnSendMsg(mPackageSID, zGetPackageName);
			 }else{
				 zCheckCanSend(false);
				 return true;
			 }
		 }
		 
		 //检测是否有支付日志需要发送
		 public boolean zCheckCanSend(boolean isForceSend){
			 boolean r=false;
			 
			 if(!mUpdating){
				 if(mMYStation!=null){
					 // Cleared first so actions from an earlier send are never sent again by
					 // mistake.
					 mPack.mZRe.mActions=null;//日志为空

					 final ZPayLog.ZPayAction[] pss=mZPayLog.zGetPayActions();
					 // True when forced or when the log has actions. The snapshot in mZPayActions
					 // means only those actions are removed on success, and ones logged in the
					 // meantime stay pending.
					 if(isForceSend || pss!=null && pss.length>0){
						 if(pss!=null && pss.length>0){
							 mPack.mZRe.mActions=new ZPay_V3.PayAction[pss.length];
							 for(int i=0;i<pss.length;++i)
								 mPack.mZRe.mActions[i]=new ZPay_V3.PayAction(pss[i].mOrderInfo.order, pss[i].mAction);

							 mZPayActions=pss;
						 }

						 r=true;
					 } 
				 }
			 }
			 
			 return r;
		 }

		
		 
		 /**
		  * Field initializers run after the super constructor, so mPackage already holds the
		  * ZPay_V3 passed in below.
		  */
		 private final ZPay_V3 mPack=(ZPay_V3)mPackage;
		 
			public MYStation(Context context) {
				super(context, new ZPay_V3());
			}
			
			//发送一个包
			@Override
			public int zSendPackage() {
				int id=0;
				
				// While an exchange is in flight it sends nothing and returns 0.
				if(!mUpdating){
					zCheckCanSend(false);
					mUpdating=true;
					id=super.zSendPackage();
				}
				
				return id;
			}

			private final ZHandler mHandler=new ZHandler(){
					@Override
					public void handleMessage(Message msg) {
						int ErrId=msg.what;
						// Cleared on every reply, error or not, so the next send can go out.
						mUpdating=false;
						mPack.mZRe.mActions=null;
						if(ErrId!=0){
							// On error the log keeps its actions, so they go out again on a later
							// send.
							ZLog.warn(""+ErrId);
						}else{
							if(mZPayActions!=null)
								mZPayLog.zRemovePayActions(mZPayActions);
							mZPayActions=null;
							if(mZPayOthers!=null)
							    mZPayLog.zRemovePayOthers(mZPayOthers);
							mZPayOthers=null;
							//更新版本记录
							if(mPack.mZRe.mVersion!=mPack.mZRes.mVersion || mPack.mZRe.mVersion2!=mPack.mZRes.mVersion2){
								// Uses the outer object's monitor, the same one zGetProducts
								// holds, so readers never see a half-swapped list and MMInfo.
								synchronized (ZProductAction.this) {
									mOrderInfos=mPack.mZRes.mOrderInfo;
									mMMInfo=mPack.mZRes.mm;
								}
							}
							mPack.mZRe.mVersion=mPack.mZRes.mVersion;
							mPack.mZRe.mVersion2=mPack.mZRes.mVersion2;
						
							//开始检测
							if(zCheckCanSend(false)){
							    mUpdating=true;
							    MYStation.super.zSendPackage();
							}
						}
					}
			  };
			
	}
	
}

/*
 * Keeps a persistent log of payment steps, saving the whole object through zObject2 after every
 * change. Each step appends a ZPayAction to mPayActions, and successes are also put at the front
 * of mPaySuccesActions, so the newest success comes first. mFinalAction remembers the latest step,
 * so cancel and success apply to the order from the last zStartPay. Third-party maps live in a
 * separate ZPayLogOther that is loaded and saved on each call. zGet returns the saved log, or a
 * new empty one.
 */
package com.caldara.zpackage.payment;

import com.caldara.terminal.io.zObject2;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZPayLog implements Serializable{
	private static final long serialVersionUID = -1909913494094426616L;
	
	private final LinkedList<ZPayAction> mPayActions=new LinkedList<ZPayAction>();//要发送的数据
	private final LinkedList<ZPayActionSuccess> mPaySuccesActions=new LinkedList<ZPayActionSuccess>();//支付成功的
	/**
	 * Null until zStartPay; while it is null, zPayCanncel and zPaySucces do nothing.
	 */
	private ZPayAction mFinalAction=null;//最后的一次操作
	
	
	public static class ZPayAction implements Serializable{
		private static final long serialVersionUID = -5680992049298051227L;
		public final ZPay_V3.OrderInfo mOrderInfo;//订单
		public final int mAction;//那种类型的操作,ZPay_V3定义
	    public ZPayAction(final ZPay_V3.OrderInfo oi,final int act){
	    	mOrderInfo=oi;
	    	mAction=act;
	    }
	    
	    @Override
	    public boolean equals(Object otherObj) {
	    	// Two actions are equal when their action codes and order strings match; the other
	    	// OrderInfo fields are ignored. zRemovePayActions relies on this through
	    	// LinkedList.remove.
	    	boolean isequ=true;
	    	
	    	if(otherObj==null || !(otherObj instanceof ZPayAction))
	    		isequ=false;
	    	else if(this==otherObj)
	    		isequ=true;
	    	else{
	    		ZPayAction pa=(ZPayAction)otherObj;
	    		if(pa.mAction==this.mAction && pa.mOrderInfo.order.equals(this.mOrderInfo.order))
	    			isequ=true;
	    		else
	    			isequ=false;
	    	}
	    	
	    	return isequ;
	    }
	}
	public static class ZPayActionSuccess  extends ZPayAction{
		private static final long serialVersionUID = 1694184308847317842L;
		/**
		 * Set at construction, which is the moment the success is recorded.
		 */
		public final Date mDate= new Date();
	    public ZPayActionSuccess(final ZPayAction act){
	    	super(act.mOrderInfo, act.mAction);
	    }
	}
	public static class ZPayLogOther implements Serializable{
		private static final long serialVersionUID = 1976112863493298487L;
		private final LinkedList<Map<String, Object>> mPayOthers=new LinkedList<Map<String, Object>>();
	}
	
	
	public synchronized void zStartPay(final ZPay_V3.OrderInfo oi){//开始支付
		if(oi!=null){
			mFinalAction=new ZPayAction(oi, ZPay_V3.ZACTION_APPLY);
			mPayActions.add(mFinalAction);
			zObject2.zSave(this, null);
		}
	}
	public synchronized void zPayCanncel(){//支付取消
		if(mFinalAction!=null){
			// Reuses the order of the previous step, so a cancel after zStartPay refers to the
			// same order.
			mFinalAction=new ZPayAction(mFinalAction.mOrderInfo, ZPay_V3.ZACTION_CANNCEL);
			mPayActions.add(mFinalAction);
			zObject2.zSave(this, null);
		}
	}
	public synchronized void zPaySucces(){//支付成功
		if(mFinalAction!=null){
			mFinalAction=new ZPayAction(mFinalAction.mOrderInfo, ZPay_V3.ZACTION_SUCCES);
			mPayActions.add(mFinalAction);
			// Inserting at index 0 keeps the newest success first.
			mPaySuccesActions.add(0, new ZPayActionSuccess(mFinalAction));
			zObject2.zSave(this, null);
		}
	}
	/**
	 * Does not touch mFinalAction, so a later zPayCanncel or zPaySucces still refers to the last
	 * zStartPay order.
	 */
	public synchronized void zPaySuccesByMM(final ZPay_V3.OrderInfo order,final String info){//移动MM成功
		ZPayAction mm=new ZPayAction(order, ZPay_V3.ZACTION_SUCCES_MM);
		mPayActions.add(mm);
		mPaySuccesActions.add(0, new ZPayActionSuccess(mm));
		zObject2.zSave(this, null);
	}
	/**
	 * Static and unsynchronized; it reloads the stored record and silently ignores a null map or
	 * one without a ZKEY_APP value.
	 */
	public static void zAddOthers(Map<String, Object> other){//增加的第三方的一些值
		ZPayLogOther pl=(ZPayLogOther)zObject2.zLoad(ZPayLogOther.class, null);
		if(pl==null)
			pl=new ZPayLogOther();
		
		if(other!=null && other.get(ZProductAction.ZKEY_APP)!=null){
			pl.mPayOthers.add(other);
			zObject2.zSave(pl, null);
		}
	}
	public ZPayAction zGetLastPayAction(){
		return mFinalAction;
	}
	public synchronized List<Map<String, Object>> zGetOthers(){
		ZPayLogOther pl=(ZPayLogOther)zObject2.zLoad(ZPayLogOther.class, null);
		// The list belongs to a freshly loaded copy, so changing it is not saved.
		return  pl==null?null:pl.mPayOthers;
	}
	public synchronized void zRemovePayOthers(List<Map<String, Object>> acts){//去除不需要的支付记录
		ZPayLogOther pl=(ZPayLogOther)zObject2.zLoad(ZPayLogOther.class, null);
		
		if(pl!=null && pl.mPayOthers.size()>0 && acts!=null && acts.size()>0){//删除有问题的记录
			for(Map<String, Object> map:acts){
				final Object id=map.get(ZProductAction.ZKEY_APP);
				if(id==null)
					continue;
				// Removes only the first map whose app key equals the target; the break ends
				// iteration right after the removal, so the list is not walked again after it
				// changed.
				for(Map<String, Object> at:pl.mPayOthers ){
					if(id.equals(at.get(ZProductAction.ZKEY_APP))){
						pl.mPayOthers.remove(at);
						break;
					}
				}
			}
			zObject2.zSave(pl, null);
		}
	}
	
	public synchronized ZPayAction[] zGetPayActions(){//获取支付的操作记录
		return mPayActions.toArray(new ZPayAction[mPayActions.size()]);
	}
	public synchronized ZPayActionSuccess[] zGetPaySuccesActions(){//获取支付的成功的操作记录
		return mPaySuccesActions.toArray(new ZPayActionSuccess[mPaySuccesActions.size()]);
	}
	public  synchronized void zRemovePayActions(final ZPayAction[] acts){//去除不需要的支付记录
		if(acts!=null && acts.length>0){//删除记录
			// remove uses equals above and drops one matching entry per element passed in.
			for(ZPayAction act:acts)
				mPayActions.remove(act);
			
			zObject2.zSave(this, null);
		}
	}
	
	/*获取自己*/
	public static ZPayLog zGet(){
		ZPayLog r=null;
		try {
			// Any failure while loading gives a fresh empty log instead of an exception.
			r=(ZPayLog)zObject2.zLoad(ZPayLog.class, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(r==null)
			r=new ZPayLog();
		return r;
	}
	
}

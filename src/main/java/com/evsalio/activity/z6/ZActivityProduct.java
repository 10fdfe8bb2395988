package com.evsalio.activity.z6;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldara.zpackage.payment.ZPayLog;
import com.caldara.zpackage.payment.ZPay_V3;
import com.evsalio.common.module.ZRemoteInit;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;

/**
 * The products the server offers (ZPay_V3, through ZRemoteInit) with a pay button each. No
 * payment service is wired in, so a payment is applied for, stays without a success record and is
 * logged as cancelled; the result line says whether the product got paid.
 */
public class ZActivityProduct extends ZUIActivity {

	private LinearLayout mList = null;
	private TextView mResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zactivity_product);
		mList = (LinearLayout) findViewById(R.id.zproduct_list);
		mResult = (TextView) findViewById(R.id.zproduct_result);
		// The base may have called zOnUpdateUI before the views were there.
		zOnUpdateUI();
	}

	private ZRemoteInit zRemoteInit() {
		ZProxy proxy = ZProxyActivity.zGet();
		return proxy == null ? null : proxy.zLookup(ZRemoteInit.class);
	}

	@Override
	public void zOnUpdateUI() {
		ZRemoteInit ri = zRemoteInit();
		if (mList == null || ri == null)
			return;
		ZPay_V3.OrderInfo[] products = ri.zGetProducts();
		mList.removeAllViews();
		findViewById(R.id.zproduct_empty).setVisibility(products == null ? View.VISIBLE : View.GONE);
		if (products == null)
			return;
		for (final ZPay_V3.OrderInfo oi : products) {
			View row = getLayoutInflater().inflate(R.layout.zproduct_item, mList, false);
			((TextView) row.findViewById(R.id.zproduct_name)).setText(oi.name);
			((TextView) row.findViewById(R.id.zproduct_desc)).setText(
					(oi.desc1 == null ? "" : oi.desc1) + (oi.desc2 == null ? "" : "\n" + oi.desc2));
			((TextView) row.findViewById(R.id.zproduct_price)).setText(
					getString(R.string.zproduct_price, oi.money_fen / 100, oi.money_fen % 100));
			row.findViewById(R.id.zproduct_pay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zPay(oi);
				}
			});
			mList.addView(row);
		}
	}

	/**
	 * Applies for the order and looks for its success record; without one the attempt is logged
	 * as cancelled.
	 */
	private void zPay(ZPay_V3.OrderInfo oi) {
		ZRemoteInit ri = zRemoteInit();
		if (ri == null)
			return;
		ri.zPayStart(oi);
		boolean paid = false;
		ZPayLog.ZPayActionSuccess[] done = ri.zGetPayActionSuccess();
		if (done != null) {
			for (ZPayLog.ZPayActionSuccess s : done) {
				if (oi.order != null && oi.order.equals(s.mOrderInfo.order))
					paid = true;
			}
		}
		if (!paid)
			ri.zPayCannel();
		mResult.setText(getString(paid ? R.string.zproduct_paid : R.string.zproduct_unpaid, oi.name));
	}
}

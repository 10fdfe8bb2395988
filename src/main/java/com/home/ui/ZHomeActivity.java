/*
 * Home screen activity: when the I/O system is initialized, it builds a home manager over the home
 * layout and a proxy-backed UI system; otherwise it opens the launcher and finishes. Back presses
 * go first to the UI system and then to a two-press exit check. Exit, whether it comes from that
 * check or from an exit broadcast, finishes the activity and marks the background service to be
 * stopped in onDestroy. New intents and activity results are rebroadcast as "intent" extras.
 */
package com.home.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.umeng.socialize.UMShareAPI;
import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.android.ZProxyActivity;
import com.evsalio.activity.z6.R;
import com.evsalio.activity.z6.ZActivityLauncher;
import com.evsalio.foreground.ZUIException;
import com.evsalio.foreground.ZUISystem;
import com.evsalio.service.ZXReaderService_z6;
import com.caldara.terminal.io.ZHandler;
import com.caldara.terminal.io.zIO;

import java.lang.reflect.UndeclaredThrowableException;

public class ZHomeActivity extends Activity
        implements ZProxyActivity.ZOnProxyActivityReady, ZProxyHomeManager.ZIProxyHomeManagerHost{

    /**
     * The exit receiver is registered unexported, so only this app's own senders reach it.
     */
    public static final String ACTION_APP_EXIT = "action.xReader.exit";
    //小X的Service的Action
    public static final String ACTION_SERVICE ="com.evsalio.activity.z6";
    /**
     * Action of the broadcast that homeStartAction sends.
     */
    private static final String ACTION_HOME_START="com.zz.home.start.view";

    /**
     * Stays null until the proxy reports ready, after onDestroy, or if construction throws
     * ZUIException; onBackPressed treats null as having no UI to consult.
     */
    private ZUISystem mZUISystem = null;
    private final Handler handler = new Handler();
    /**
     * Null when onCreate takes the uninitialized branch, so setHomeManager and getHomeManager need
     * the initialized branch to have run.
     */
    private ZProxyHomeManager mHomeManager = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZLog.info(""+savedInstanceState);
        // Both receivers are registered before the init check, on either branch, which matches
        // onDestroy unregistering both unconditionally.
        registerReceiver(homeViewStartReceiver,
                new IntentFilter("action.zz.HomeView.start"), RECEIVER_NOT_EXPORTED);
        registerReceiver(exitReceiver, new IntentFilter(ACTION_APP_EXIT), RECEIVER_NOT_EXPORTED);
        // When the system is uninitialized, onDestroy later skips the manager and UI-system
        // cleanup because both fields are still null.
        if (!zIO.isSystemInit()) {
            ZLog.info("unInit!");
            startActivity(new Intent(this, ZActivityLauncher.class));
            finish();
        } else {
            setContentView(R.layout.zactivity_home);
            final ViewGroup homeUI = findViewById(R.id.home_ui);
            mHomeManager = new ZProxyHomeManager(homeUI);
            ZProxyActivity.zCreate("ui_main", this, ACTION_SERVICE, this);

            // After 2000 ms the home layout replaces the log_img view; any exception is only
            // logged.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final View viewOut = findViewById(R.id.log_img);
                        homeUI.setVisibility(View.VISIBLE);
                        viewOut.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    @SuppressWarnings("unused")
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        homeStartAction(intent);
    }

    @Override
    public void setHomeManager(ZProxyHomeManager.ZIProxyHomeManager manager) {
        mHomeManager.setHomeManager(manager);
    }

    /**
     * A null intent sends nothing. The send is posted to the main handler rather than made inline.
     */
    private void homeStartAction(final Intent intent) {
        try {
            ZLog.info(intent);
            if (intent == null) {
                return;
            }
            final Intent startBroadcast = new Intent(ACTION_HOME_START);
            startBroadcast.putExtra("intent", intent);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendBroadcast(startBroadcast);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ZProxyHomeManager.ZIProxyHomeManager getHomeManager() {
        return mHomeManager.getHomeManager();
    }

    /**
     * 退出xReader
     */
    public void zSystemExit() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // finish() only schedules destruction, so on the main thread this flag is set before
        // onDestroy reads it; volatile makes the write visible to other threads.
        zIsStopService = true;
    }

    private volatile boolean zIsStopService = false;

    private final ExitHandler handlerExit = new ExitHandler();

    @Override
    public void onBackPressed() {
        // When the UI system consumes the press, the countdown resets, so the next unconsumed
        // press only toasts again.
        if (mZUISystem == null || !mZUISystem.zOnBackPressed()) {
            handlerExit.handler.sendEmptyMessage(0);
        } else {
            handlerExit.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mHomeManager != null) {
                mHomeManager.zClose();
                mHomeManager = null;
            }
            if (mZUISystem != null) {
                mZUISystem.zClose();
                mZUISystem = null;
            }
            // The proxy activity is closed on every destroy; the service stops only after
            // zSystemExit set the flag.
            ZProxyActivity.zClose();
            if (zIsStopService) {
                zIO.systemClose();
                Intent serviceIntent = new Intent();
                serviceIntent.setAction(ACTION_SERVICE);
                serviceIntent.setClass(this, ZXReaderService_z6.class);
                stopService(serviceIntent);
            }
            unregisterReceiver(homeViewStartReceiver);
            unregisterReceiver(exitReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, a press at t=10000 ms toasts and records 10000; a press at 11500 exits because
     * 1500 < 2000; a press at 12500 would toast again. A lastClick of 0 makes the next press
     * toast.
     */
    private class ExitHandler extends ZHandler {
        private long lastClick = 0;

        @Override
        public void handleMessage(Message msg) {
            if (System.currentTimeMillis() - lastClick < 2000) {
                zSystemExit();
            } else {
                lastClick = System.currentTimeMillis();
                Toast.makeText(ZHomeActivity.this,
                        getText(R.string.exit_confirm), Toast.LENGTH_SHORT).show();
            }
        }

        void reset() {
            lastClick = 0;
        }
    }

    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Defers zSystemExit to a later main-thread message instead of running it inside
                // onReceive.
                ZHomeActivity.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            zSystemExit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZLog.info(data);
        try {
            //ums
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(null != data){
            String str=data.getStringExtra("pay_result");
            ZLog.info(str);
        }

        try{
            // The result is rebroadcast to this app alone with data, which may be null, as the
            // "intent" extra.
            Intent resultIntent=new Intent("zz.action.intent");
            resultIntent.setPackage(getPackageName());
            resultIntent.putExtra("intent",data);
            ZLog.info(data);
            sendBroadcast(resultIntent);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void zOnProxyActivityReady(final ZProxy proxy) {
        try {
            // On ZUIException the field is cleared and the activity finishes; an
            // UndeclaredThrowableException is only logged, which leaves mZUISystem unchanged.
            mZUISystem = new ZUISystem(this, proxy);
            // The runnable reads mZUISystem when it runs, not when it is posted.
            mProxyHandlerReader.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHomeManager.setUISystem(mZUISystem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (ZUIException e) {
            e.printStackTrace();
            mZUISystem = null;
            finish();
        } catch (UndeclaredThrowableException e) {
            e.printStackTrace();
        }
    }

    private ZHandler mProxyHandlerReader = new ZHandler();

    public ZUISystem zUISystem() {
        return mZUISystem;
    }

    private BroadcastReceiver homeViewStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getIntent() returns the starting intent, since onNewIntent here never calls
                // setIntent, so this rebroadcasts the launch intent rather than the latest one.
                homeStartAction(getIntent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}

/*
 * Pairs a pluggable home manager with a UI system over one view group. The manager's start
 * callback fires once both are present, and its close callback fires when the manager is replaced
 * or on zClose. setUISystem starts the current manager at once, while setHomeManager posts the
 * start to a handler.
 */
package com.home.ui;

import android.view.ViewGroup;

import com.evsalio.foreground.ZUISystem;

import zz.io.ZHandler;

public class ZProxyHomeManager {

    private final ViewGroup viewGroup;

    public ZProxyHomeManager(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    public void setUISystem(ZUISystem uiSystem) {
        this.uiSystem = uiSystem;
        if (homeManager != null) {
            homeManager.OnHomeManagerStart(uiSystem,viewGroup);
        }
    }

    public void zClose() {
        if (homeManager != null) {
            homeManager.OnHomeManagerClose();
        }
        uiSystem = null;
    }

    public void setHomeManager(ZIProxyHomeManager manager) {
        // Setting the same manager again does nothing, so that manager is not closed and
        // restarted.
        if (homeManager == manager) {
            return;
        }
        if (homeManager != null) {
            homeManager.OnHomeManagerClose();
        }
        homeManager = manager;
        if (uiSystem != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both fields are read when this runs: a zClose in between skips the
                        // start, and a later swap starts the newer manager.
                        if (null != uiSystem) {
                            homeManager.OnHomeManagerStart(uiSystem,viewGroup);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public ZIProxyHomeManager getHomeManager() {
        return homeManager;
    }

    private ZIProxyHomeManager homeManager;
    private ZUISystem uiSystem;
    private final ZHandler handler = new ZHandler();

    public interface ZIProxyHomeManager {
        void OnHomeManagerStart(ZUISystem uiSystem, ViewGroup viewGroup);

        void OnHomeManagerClose();
    }
    public interface ZIProxyHomeManagerHost{

        void setHomeManager(ZIProxyHomeManager manager);

        ZIProxyHomeManager getHomeManager();
    }
}

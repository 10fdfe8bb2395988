/*
 * Background task that sets zIO's private root directory and then unpacks bundled role data. It
 * returns true only if neither step throws, and it logs its run time either way.
 */
package com.caldara.terminal.io;

import android.content.Context;

import com.dravono.ZLog;

import java.util.concurrent.Callable;

class ZSystemResourceLoad implements Callable<Boolean> {
    private final Context context;
    public ZSystemResourceLoad(Context context) {
        this.context = context;
    }

    @Override
    public Boolean call() {
        long t = System.currentTimeMillis();
        try {
            // zLoad must run first because zFileDirXReader returns false while the root directory
            // is unset; that boolean is not checked here.
            zIO.zLoad(this.context);
            zIO.zFileDirXReader(this.context);
            return true;
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            long time = System.currentTimeMillis() - t;
            ZLog.info("system resource load "+time+" ms");
        }
        return false;
    }
}

/*
 * Runnable that runs at default priority, polling and running tasks from its owner's queue until
 * the queue is empty; an exception from any task ends the loop silently, and the finally block
 * still calls back into the owner.
 */
package com.alipay.apmobilesecuritysdk.g;

import android.os.Process;

final class c implements Runnable {
    final b a;

    c(b queue) {
        this.a = queue;
    }

    @Override
    public final void run() {
        try {
            Process.setThreadPriority(0);
            Runnable localRunnable;

            // run queued tasks until the queue is empty
            while (!this.a.c.isEmpty()) {
                localRunnable = (Runnable) this.a.c.pollFirst();
                if (localRunnable != null) {
                    localRunnable.run();
                }
            }
        } catch (Exception ignored) {
        } finally {
            b.access$3300(this.a);

        }
    }
}

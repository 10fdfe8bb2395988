/*
 * Contract for a lock that can be taken, queried and released.
 */
package cn.edu.hfut.dmic.webcollector.crawldb;

public interface DBLock {

    public void lock() throws Exception;

    public boolean isLocked() throws Exception;

    public void unlock() throws Exception;

}

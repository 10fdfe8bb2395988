/*
 * Contract for a source of crawl datums: limited by top-N and retry settings, opened, read through
 * next, then closed.
 */
package cn.edu.hfut.dmic.webcollector.crawldb;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatum;

public interface Generator {
    public void setTopN(int topN);
    public void setMaxRetry(int maxRetry);
    public void open() throws Exception;
    public CrawlDatum next();
    public int getTotalGenerate();
    public void close() throws Exception;
}

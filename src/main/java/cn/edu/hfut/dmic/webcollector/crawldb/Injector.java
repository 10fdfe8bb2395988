/*
 * Contract for adding one crawl datum, with any failure thrown.
 */
package cn.edu.hfut.dmic.webcollector.crawldb;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatum;

public interface Injector{
    public void inject(CrawlDatum crawlDatum) throws Exception;
}

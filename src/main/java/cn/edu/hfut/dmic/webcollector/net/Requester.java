/*
 * Contract that turns one crawl datum into an HTTP response and may throw.
 */
package cn.edu.hfut.dmic.webcollector.net;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatum;

public interface Requester {
    public HttpResponse getResponse(CrawlDatum crawlDatum) throws Exception;
}

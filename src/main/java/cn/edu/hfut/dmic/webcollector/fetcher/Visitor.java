/*
 * Callback contract that receives a page and a collection of follow-up datums for failure,
 * not-found, visit and after-visit events.
 */
package cn.edu.hfut.dmic.webcollector.fetcher;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatums;
import cn.edu.hfut.dmic.webcollector.model.Page;

public interface Visitor {
    public void fail(Page page, CrawlDatums next);

    public void notFound(Page page, CrawlDatums next);

    public void afterVisit(Page page, CrawlDatums next);

    public void visit(Page page, CrawlDatums next);
}

/*
 * Contract for writing crawl segments: initialized first, then given fetched datums, parsed
 * batches and source-to-redirect pairs, and closed last; each step may throw.
 */
package cn.edu.hfut.dmic.webcollector.crawldb;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatum;
import cn.edu.hfut.dmic.webcollector.model.CrawlDatums;

public interface SegmentWriter {
    public void initSegmentWriter() throws Exception;

    public void wrtieFetchSegment(CrawlDatum crawlDatum) throws Exception;

    public void wrtieParseSegment(CrawlDatums crawlDatums) throws Exception;

    public void writeRedirectSegment(CrawlDatum source,String redirectUrl) throws Exception;

    public void closeSegmentWriter() throws Exception;

}

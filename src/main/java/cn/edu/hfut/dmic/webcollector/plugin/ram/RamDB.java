/*
 * In-memory holder of four protected maps: three map string keys to crawl datums and one maps
 * strings to strings, so subclasses and same-package code fill and read them.
 */
package cn.edu.hfut.dmic.webcollector.plugin.ram;

import cn.edu.hfut.dmic.webcollector.model.CrawlDatum;

import java.util.HashMap;

public class RamDB {
    protected HashMap<String, CrawlDatum> crawlDB=new HashMap<String, CrawlDatum>();
    protected HashMap<String, CrawlDatum> fetchDB=new HashMap<String, CrawlDatum>();
    protected HashMap<String, CrawlDatum> linkDB=new HashMap<String, CrawlDatum>();
    protected HashMap<String, String> redirectDB = new HashMap<String, String>();

}

/*
 * Abstract subclass of the basic crawler that adds only a two-argument constructor, so it is used
 * through concrete subclasses.
 */
package cn.edu.hfut.dmic.webcollector.plugin.berkeley;

import cn.edu.hfut.dmic.webcollector.crawler.BasicCrawler;

public abstract class BreadthCrawler extends BasicCrawler {

    /**
     * 构造一个BreadthCrawler，crawlPath在此未使用
     *
     * @param crawlPath  未使用
     * @param autoParse  传给BasicCrawler
     */
    public BreadthCrawler(String crawlPath, boolean autoParse) {
        super(autoParse);
    }
}

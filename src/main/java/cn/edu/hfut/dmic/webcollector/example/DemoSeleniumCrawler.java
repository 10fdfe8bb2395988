/*
 * An empty public class that declares no fields or methods.
 */
package cn.edu.hfut.dmic.webcollector.example;

public class DemoSeleniumCrawler {
}

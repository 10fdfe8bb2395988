/*
 * Holds a page's title and its ordered text sections for ZWebArticleGetAuto and ZWebPlayer.
 */
package com.evsalio.background.module.web;

import zz.collection.ZArray;

public class ZArticle {
    private final String title;
    private final ZArray<String> sections;
    
    public ZArticle(String title, ZArray<String> sections){
    	this.title = title;
    	this.sections = sections;
    }
    
    public String title(){
    	return this.title;
    }
    
    /**
     * A null section list reads as an empty array.
     */
    public ZArray<String> sections(){
    	return sections == null ? new ZArray<String>(0) : sections;
    }

	@Override
	public String toString() {
		return "ZArticle{" +
				"title='" + title + '\'' +
				", sections=" + sections.mkString("\r\n") +
				'}';
	}
}

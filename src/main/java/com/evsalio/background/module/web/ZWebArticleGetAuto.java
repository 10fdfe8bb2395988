/*
 * Turns raw page HTML into a ZArticle whose sections are sized for speech. ContentExtractor picks
 * the title and main content element, zGetTextNode walks that element to collect its text nodes,
 * and getSections keeps their non-empty text. zTextToVtmSection then trims each line, splits lines
 * of MAX_SECTION_LENGTH characters or more at sentence-end marks and regroups the pieces. All
 * members are static and keep no state between calls.
 */
package com.evsalio.background.module.web;

import cn.edu.hfut.dmic.contentextractor.ContentExtractor;
import cn.edu.hfut.dmic.contentextractor.News;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import zz.ZF;
import zz.collection.ZArray;
import zz.collection.mutable.ZLinkedList;

class ZWebArticleGetAuto{
	/**
	 * Lines shorter than this stay whole; longer ones are split, and a regrouped chunk is emitted
	 * once it exceeds this length.
	 */
	private final static int MAX_SECTION_LENGTH = 300;
	/**
	 * Marks that may end a piece; for the remaining text the earliest cut among all of them wins.
	 */
	private final static ZArray<String> SECTION_SPLIT = new ZArray<String>(new String[]{
	        "。”", "。", "！", "？", "?"});

	/**
	 * Returns null when extraction throws, which ZWebPlayer reports as a parse error; a page with
	 * no content element gives an article with no sections.
	 */
	static ZArticle zGet(String html){
		ZArticle article = null;
		try{
			News news = ContentExtractor
                    .getNewsByHtml(html);
            article = new ZArticle(news.getTitle(), 
            		getSections(news.getContentElement()));
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return article;
	}

	private static ZArray<String> getSections(Element element){
		// A null element or one with no child nodes yields no sections.
		return element != null && element.childNodeSize() > 0
                ? zTextToVtmSection(zGetTextNode(element).map
                (new ZF<TextNode, String>() {
                    @Override
                    public String f(TextNode node) {
                        return node.text();
                    }
                }).filter(new ZF<String, Boolean>() {
                    @Override
                    public Boolean f(String node) {
                        return node != null && node.length() > 0;
                    }
                }).toArray())
                : new ZArray<String>(0);
	}

    private static ZLinkedList<TextNode> zGetTextNode(Node e){
	    if (e == null) {
	        return new ZLinkedList<TextNode>();
        }
        // A text node is its own single result; any other node yields the text nodes found
        // recursively in its children.
        if (e instanceof TextNode) {
            return new ZLinkedList<TextNode>()
                    .adQ((TextNode) e);
        }
        // Any Throwable while walking a node yields an empty list for that node only, so its
        // siblings are still collected.
        try {
            return new ZLinkedList<Node>(e.childNodes())
                    .flatMap(TextNode.class,
                            new ZF<Node, ZLinkedList<TextNode>>() {
                                @Override
                                public ZLinkedList<TextNode> f(Node node) {
                                    return zGetTextNode(node);
                                }
                            });
        }
        catch(Throwable ex){
            ex.printStackTrace();
            return new ZLinkedList<TextNode>();
        }
    }

	private static ZArray<String> zTextToVtmSection(ZArray<String> lines){
 		// A null input gives an empty array; lines blank after trimming are dropped.
 		return lines == null ? new ZArray<String>(0)
				: lines.map(
                new ZF<String, String>() {
                    @Override
                    public String f(String node) {
                        return node.trim();
                    }
                }).filter(new ZF<String, Boolean>() {
                    @Override
                    public Boolean f(String node) {
                        return node != null && node.length() > 0;
                    }
                })

                .flatMap
                (String.class, new ZF<String, Object>() {
                    @Override
                    public Object f(final String line) {
                        // Short lines pass through as a one-element array.
                        if (line.length() < MAX_SECTION_LENGTH) {
                            return new String[]{
                                    line
                            };
                        }
                        // 按句末标点切分过长的段落
                        ZLinkedList<String> pieces = new ZLinkedList<String>();
                        // Each pass cuts the earliest mark off the front; a cut is at least 2, so
                        // rest shrinks on every pass, and a mark at the very end leaves rest empty
                        // and ends the loop.
                        for (String rest = line;
                             rest != null && rest.length() > 0; ) {
                            final String current = rest;
                            ZArray<Integer> cuts =
                                    SECTION_SPLIT.map(new ZF<String,
                                            Integer>() {
                                        @Override
                                        public Integer f(String node) {
                                            // The cut falls just after the mark. The search starts
                                            // after index 0, so a piece never cuts to an empty one
                                            // and a later mark is still found; a missing mark (-1)
                                            // is dropped by the filter.
                                            int pos = current.indexOf(node, 1);
                                            return pos > 0
                                                    ? node.length() + pos : pos;
                                        }
                                    }).filter(new ZF<Integer, Boolean>() {
                                        @Override
                                        public Boolean f(Integer node) {
                                            return node > 0;
                                        }
                                    });
                            // With no mark left, the whole remainder becomes the last piece.
                            if (cuts.isEmpty()) {
                                pieces.adQ(rest);
                                rest = null;
                            } else {
                                int min = cuts.min();
                                pieces.adQ(rest.substring(0, min));
                                rest = rest.substring(min);
                            }
                        }
                        // Pieces are joined again until the buffer passes MAX_SECTION_LENGTH, so
                        // every emitted chunk but the last is over 300 characters. Example: a
                        // 350-character line with marks at index 99 and 199 cuts into pieces of
                        // 100, 100 and 150; the buffer reaches 100, 200, then 350 and emits one
                        // 350-character chunk.
                        final StringBuilder sb = new StringBuilder();
                        final ZLinkedList<String> list = new ZLinkedList<String>();
                        pieces.foreach(new ZF<String, Void>() {
                            @Override
                            public Void f(String node) {
                                sb.append(node);
                                if (sb.length() > MAX_SECTION_LENGTH) {
                                    list.adQ(sb.toString());
                                    sb.delete(0, sb.length());
                                }
                                return null;
                            }
                        });
                        // Leftover text under the threshold becomes the final chunk.
                        if (sb.length() > 0) {
                            list.adQ(sb.toString());
                        }
                        // Trimmed again because a piece starting after a mark can begin with
                        // whitespace.
                        return list.map(new ZF<String, String>() {
                            @Override
                            public String f(String node) {
                                return node.trim();
                            }
                        });
                    }
                }).toArray();
	}
}

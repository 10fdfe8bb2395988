/*
 * Checks how ZWebArticleGetAuto.zGet turns raw HTML into a ZArticle. The page heading becomes the
 * first section, menu and footer text is dropped, and a long paragraph is split at sentence ends.
 */
package com.evsalio.background.module.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The article is the page's main text; its lines become the sections, a long line cut at the ends
 * of sentences.
 */
public class ZWebArticleGetAutoTest {

	@Test
	public void theArticleIsTheTitleAndTheBodyWithoutTheMenuAndFooter() throws Exception {
		// The page is decoded as UTF-8. Five sections means the title plus four body lines.
		final ZArticle a = ZWebArticleGetAuto.zGet(new String(
				Files.readAllBytes(Paths.get("stubs/server/data/files/article.htm")), "UTF-8"));
		assertEquals("The Keeper of the Lamps", a.title());
		assertEquals(5, a.sections().length());
		assertEquals("The Keeper of the Lamps", a.sections().get(0));
		assertEquals("Every evening for forty years, Tomas climbed the hill above the harbour to light the lamps.",
				a.sections().get(1));
		assertEquals("When the town asked him why, he only said that somebody out there might still be looking for the way home.",
				a.sections().get(4));
	}

	@Test
	public void aLongLineIsCutAtSentenceEndsAndJoinedPastTheLimit() {
		// eight sentences of 50 characters: pieces are joined until they pass 300
		final StringBuilder line = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 49; j++) {
				line.append((char) ('一' + i));
			}
			// Pieces alternate '。' and '！', so both marks have to end a sentence for the cut to
			// land between pieces.
			line.append(i % 2 == 0 ? '。' : '！');
		}
		final ZArticle a = ZWebArticleGetAuto.zGet("<html><head><title>长文</title></head><body><div><h1>长文</h1><p>"
				+ line + "</p></div><div>首页 | 关于</div></body></html>");
		// Each piece is 50 characters. Six pieces make 300, which is not past the limit, so a
		// seventh joins to make 350; the last 50 characters form their own section.
		assertArrayEquals(new String[] { "长文", line.substring(0, 350), line.substring(350) },
				a.sections().toArray(new String[0]));
	}
}

/*
 * Tests three things: the three list-filter matchers in FilterUtils, the round trip of a
 * dictionary URL from QueryBuilder through android.net.Uri into QueryParser and Query, and
 * WirelessDictionaryDB reading through a FileSystemCache from a DictionaryServer on localhost. The
 * Robolectric runner is there because android.net.Uri needs the Android framework. The cache test
 * writes into a TemporaryFolder, so each run starts with an empty cache.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.dictionary.v2.url.Query;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.stubs.DictionaryServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

/**
 * List filters, dictionary URLs, and the cache in front of the dictionary server.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDataTest {
	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards, so no cached piece
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fuzzyFilterWantsTheLettersInOrder() {
		// Matching ignores case and lets letters be far apart: B, then the d of "blood", then p
		// and s in "pressure", all in order.
		assertTrue(FilterUtils.correspondToFuzzyFilter("Blood pressure", "BDPS"));
		// The phrase has no space, yet "blood pres" matches, so the space in the filter does not
		// have to appear in the phrase.
		assertTrue(FilterUtils.correspondToFuzzyFilter("bloodpressure", "blood pres"));
		// The only d in "blood" is its last letter, so no o can follow it and the match fails.
		assertFalse(FilterUtils.correspondToFuzzyFilter("blood", "dob"));
		// A filter with more letters than the phrase can never match.
		assertFalse(FilterUtils.correspondToFuzzyFilter("blood", "bloods"));
		// An empty filter matches every phrase.
		assertTrue(FilterUtils.correspondToFuzzyFilter("blood", ""));
	}

	@Test
	public void wildcardFilterMatchesTheWholePhrase() {
		// The star covers "ear" and case is ignored, so "h*T" matches "Heart".
		assertTrue(FilterUtils.correspondToWildCardFilter("Heart", "h*T"));
		assertTrue(FilterUtils.correspondToWildCardFilter("heart", "he?rt"));
		// The question mark stands for exactly one character, so "he?t" can cover only four
		// letters and "heart" has five.
		assertFalse(FilterUtils.correspondToWildCardFilter("heart", "he?t"));
		// There is no implied trailing star, so the pattern must cover the whole phrase.
		assertFalse(FilterUtils.correspondToWildCardFilter("heartbeat", "heart"));
		assertTrue(FilterUtils.correspondToWildCardFilter("blood pressure", "*press*"));
		// The star has to take "abc" rather than stop at the first "bc", so the matcher must try
		// later positions after an early partial match.
		assertTrue(FilterUtils.correspondToWildCardFilter("abcbc", "*bc"));
		assertTrue(FilterUtils.correspondToWildCardFilter("heart", "*"));
		// A star also matches zero characters, so it matches the empty phrase.
		assertTrue(FilterUtils.correspondToWildCardFilter("", "*"));
		assertTrue(FilterUtils.correspondToWildCardFilter("a", "?"));
		assertFalse(FilterUtils.correspondToWildCardFilter("ab", "?"));
		// With no character there is nothing for the question mark to take.
		assertFalse(FilterUtils.correspondToWildCardFilter("", "?"));
		// An empty pattern matches everything, the same as for the other two filters.
		assertTrue(FilterUtils.correspondToWildCardFilter("heart", ""));
	}

	@Test
	public void keywordFilterWantsWholeWords() {
		// Every filter word must appear as a whole word in the phrase, in any order and ignoring
		// case.
		assertTrue(FilterUtils.correspondToWordFilter("high blood pressure", "Pressure HIGH"));
		// "press" is only a prefix of "pressure", so it is not a whole word.
		assertFalse(FilterUtils.correspondToWordFilter("blood pressure", "press"));
		// One missing word ("sugar") is enough to fail the match.
		assertFalse(FilterUtils.correspondToWordFilter("blood pressure", "blood sugar"));
		assertTrue(FilterUtils.correspondToWordFilter("blood", ""));
	}

	@Test
	public void builtQuerySurvivesAndroidUriAndParsesBack() throws Exception {
		// The text holds each query delimiter (&, =, #, ?), a percent sign, a space and a
		// non-ASCII letter, so the builder has to escape all of them for the query to parse back.
		String text = "a&b=c#d?e%f g città";
		QueryBuilder b = new QueryBuilder();
		b.setText(text);
		b.setIndex(3);
		b.setArticleType((byte) 2);
		b.setOperation((byte) 1);
		String q = b.toString();
		// The text field comes first and index, article type and operation follow in that order.
		assertTrue(q, q.startsWith("t=") && q.endsWith("&i=3&a=2&o=1"));

		// Uri splits at the first raw "?" and "#", so the escaped text must contain neither; only
		// the real fragment "sense2" comes out as the fragment.
		android.net.Uri uri = android.net.Uri.parse("enit?" + q + "#sense2");
		assertEquals("sense2", uri.getFragment());
		QueryParser p = new QueryParser();
		// The parser is given the still-encoded query and does the unescaping itself.
		assertTrue(p.Parse(uri.getEncodedQuery()));
		assertEquals(text, p.text());
		assertEquals(3, p.index());
		assertEquals(2, p.articleType());
		assertEquals(1, p.operation());

		// Query splits the whole string into path, query and fragment, and the query part is
		// exactly the string the builder produced.
		Query query = new Query(uri.toString());
		assertEquals("enit", query.getPath());
		assertEquals(q, query.getQuery());
		assertEquals("sense2", query.getFragment());

		// Fields that were never set are left out, so a builder with only an operation gives
		// "o=2".
		QueryBuilder only = new QueryBuilder();
		only.setOperation((byte) 2);
		assertEquals("o=2", only.toString());
		// The same parser is used again, and the text and index from the earlier parse do not
		// carry over: they return to null and -1.
		assertTrue(p.Parse("o=2"));
		assertNull(p.text());
		assertEquals(-1, p.index());
		// An index that is not a number makes Parse return false.
		assertFalse(p.Parse("i=x"));

		// Percent escapes are decoded as UTF-8 bytes, so the two escapes %C3%A0 make one letter
		// and %20 makes a space.
		assertEquals("città x", QueryParser.unescapeText("citt%C3%A0%20x"));
		assertEquals("sense2", QueryParser.unescapeText("sense2"));
		// G is not a hex digit, so the escape is malformed and unescapeText has to throw.
		try {
			QueryParser.unescapeText("%G1");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void audioQueryIsArticleType3() {
		// An article type of 3 marks audio, with or without a path in front and a fragment after.
		assertTrue(Query.isAudioQuery("?t=heart.wav&a=3"));
		assertTrue(Query.isAudioQuery("medical?t=heart.wav&a=3#x"));
		// Type 2 is not audio, and a string with no query or an ordinary web URL gives false.
		assertFalse(Query.isAudioQuery("?t=heart.png&a=2"));
		assertFalse(Query.isAudioQuery("medical"));
		assertFalse(Query.isAudioQuery("http://example.org/"));
	}

	@Test
	public void cachedPieceIsNeverFetchedAgainUntilCleared() throws Exception {
		// Port 0 lets the system pick a free port, which the DB URL then reads from server.port().
		DictionaryServer server = DictionaryServer.start(0, new File("stubs/dictionaries"));
		String folder = tmp.newFolder("cache").getPath();
		WirelessDictionaryDB db = new WirelessDictionaryDB("http://localhost:" + server.port() + "/",
				"medical", new FileSystemCache(folder));
		byte[] toc;
		try {
			// requestCount is read through the class rather than the instance, so the test
			// compares against a baseline instead of an absolute count.
			int before = DictionaryServer.requestCount();
			toc = db.get("toc.xml");
			assertEquals(before + 1, DictionaryServer.requestCount());
			// The second read is served from the cache: the same bytes come back and the request
			// count does not change.
			assertArrayEquals(toc, db.get("toc.xml"));
			assertEquals(before + 1, DictionaryServer.requestCount());
			// A piece the server lacks comes back as null instead of an exception.
			assertNull(db.get("articles/999.xml"));
		} finally {
			server.stop();
		}
		// With the server stopped the read still works, which proves the piece comes from the disk
		// cache.
		assertArrayEquals(toc, db.get("toc.xml"));

		// After clear the folder is empty, so the next read has to go to the server, which is
		// down, and it throws ServerConnectionException.
		FileSystemCache.clear(folder);
		assertEquals(0, new File(folder).list().length);
		try {
			db.get("toc.xml");
			fail();
		} catch (WirelessDictionaryDB.ServerConnectionException expected) {
		}
	}

	@Test
	public void refusedConnectionNamesTheServer() throws Exception {
		int port;
		// Binding port 0 and then closing the socket gives a port that, most likely, nothing is
		// listening on, so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String server = "http://localhost:" + port + "/";
		try {
			new WirelessDictionaryDB(server, "enit", new FileSystemCache(null)).get("words.txt");
			fail();
		} catch (WirelessDictionaryDB.ServerConnectionException e) {
			// The message has to include the server URL so the failure can be traced to that
			// address.
			assertTrue(e.getMessage(), e.getMessage().contains(server));
		}
	}
}

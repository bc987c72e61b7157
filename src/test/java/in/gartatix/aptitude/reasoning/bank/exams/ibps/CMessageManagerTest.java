/*
 * Tests how MainActivity downloads, saves and reuses the messages JSON. setUp starts a local HTTP
 * server that counts requests and answers with whatever mFile holds at that moment. It points the
 * app at that server through the "messages.url" system property and makes AsyncTasks run as soon
 * as they are started, and tearDown undoes both. The tests then check the request count, the app's
 * private file messages.json and the fetch time that CProfileManager stores.
 * MainActivityTest.setUp does not run here, so no fetch time is preset and the first start always
 * downloads.
 */
package in.gartatix.aptitude.reasoning.bank.exams.ibps;

import static in.gartatix.aptitude.reasoning.bank.exams.ibps.MainActivityTest.call;
import static in.gartatix.aptitude.reasoning.bank.exams.ibps.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The messages website is the stand-in file stubs/message/jsonMessages.txt, served from this machine.
@RunWith(RobolectricTestRunner.class)
public class CMessageManagerTest
{
	HttpServer mServer;
	/**
	 * Counts requests that reach the handler; a request refused because the server is stopped does
	 * not count.
	 */
	AtomicInteger mFetches = new AtomicInteger();
	/**
	 * The handler reads this field on each request, so a test changes what the server sends by
	 * reassigning it.
	 */
	String mFile;
	/**
	 * The "data" array parsed from the file as first read; each entry carries its HTML under "h".
	 */
	JSONArray mMessages;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a new application, so the database helper must be rebuilt on it.
		MainActivityTest.resetRepository();
		mFile = new String(Files.readAllBytes(Paths.get("stubs/message/jsonMessages.txt")), StandardCharsets.UTF_8);
		mMessages = new JSONObject(mFile).getJSONArray("data");
		// Port 0 lets the system pick a free port, which is read back when the URL property is
		// built.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/message/jsonMessages.txt", exchange ->
		{
			mFetches.incrementAndGet();
			byte[] body = mFile.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the character count, which matters for the
			// three-byte characters in the second test.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		mServer.start();
		System.setProperty("messages.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/message/jsonMessages.txt");
		// the download runs as soon as it is asked for, its result when the main looper runs
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		mServer.stop(0);
		System.clearProperty("messages.url");
	}

	/**
	 * Reads back the app's private copy of the downloaded messages.
	 */
	static String saved(MainActivity act) throws Exception
	{
		return new String(Files.readAllBytes(act.getFileStreamPath("messages.json").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void firstStartDownloadsSavesAndStoresFetchTime() throws Exception
	{
		// Taken before the start, so the stored fetch time must be at or after it.
		long before = Calendar.getInstance().getTimeInMillis();
		MainActivity act = start();
		assertEquals(1, mFetches.get());
		// The saved copy is the served body with surrounding whitespace trimmed.
		assertEquals(mFile.trim(), saved(act));
		assertTrue(new CProfileManager(act).ReadMessageUpdate() >= before);
	}

	@Test
	public void startWithinWeekReadsSavedFileIntoContents() throws Exception
	{
		// a saved file of more than 2048 bytes, of characters of 3 bytes each
		mMessages.getJSONObject(0).put("h", "<p>" + "\u0938\u0939\u0940".repeat(400) + "</p>");
		// 400 repeats of 3 characters at 3 bytes each give 3600 bytes of text, plus the markup
		// around them.
		mFile = new JSONObject().put("data", mMessages).toString();
		start();
		// The first start downloads and saves the file; this second one finds the fetch time
		// recent and reads the saved file instead, so the count stays at 1.
		MainActivity act = start();
		assertEquals(1, mFetches.get());
		call(act, "fetchTestsBySubtopic", "Analogy");
		// Going back from the test rebuilds the contents, which now end with the first message
		// after the Internet Resources heading.
		act.onBackPressed();
		String toc = shadowOf(act.wvMain).getLastLoadedUrl();
		assertTrue(toc.contains("Internet Resources</h3><div class=\"ins\"><p>Internet is required for the links below.</p></div>" + mMessages.getJSONObject(0).getString("h")));
	}

	@Test
	public void questionPageEndsWithSubtopicAndCommonMessages() throws Exception
	{
		String url = call(start(), "fetchTestsBySubtopic", "Percentage");
		// On the Percentage question page the message at index 1 comes before the one at index 0,
		// followed by the logo and page mode 3.
		assertTrue(url.contains(mMessages.getJSONObject(1).getString("h") + mMessages.getJSONObject(0).getString("h") + "<div style=\"text-align: center\"><img src=\"gartatix96.png\" /></div>', 3);}"));
	}

	@Test
	public void failedDownloadKeepsSavedMessagesAndFetchTime() throws Exception
	{
		MainActivity act = start();
		String good = mFile;
		CProfileManager cpm = new CProfileManager(act);
		// Moves the stored fetch time back 8 days (691,200,000 ms) so the next start treats the
		// messages as stale and downloads again.
		cpm.SetMessageUpdate(cpm.ReadMessageUpdate() - 8 * 24 * 3600 * 1000L);
		long old = cpm.ReadMessageUpdate();
		// the website answers with an error page
		mFile = "<html><body>Service Unavailable</body></html>";
		start();
		// The second request was made, but its body is not the messages JSON, so the saved file
		// and the fetch time both stay as they were.
		assertEquals(2, mFetches.get());
		assertEquals(good.trim(), saved(act));
		assertEquals(old, cpm.ReadMessageUpdate());
		// With the server stopped the download cannot connect, and the saved file and the fetch
		// time are still kept.
		mServer.stop(0);
		start();
		assertEquals(good.trim(), saved(act));
		assertEquals(old, cpm.ReadMessageUpdate());
	}
}

/*
 * Tests MainActivity by driving it as its page does, through the JavaScript interface "_" on
 * wvMain, then checking the javascript: URL the WebView last received, table tblx, toasts, dialogs
 * and started intents. setUp clears the shared Repository and stores a current message fetch time,
 * so starts in these tests download nothing. The static helpers start, invoke, call, query, count
 * and discussed are also used by CMessageManagerTest and StartApp, and they rely on Robolectric
 * running the main looper only when told to.
 */
package in.gartatix.aptitude.reasoning.bank.exams.ibps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import in.gartatix.utility.Repository;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * One match per question's discuss link: "/Aptitude/Averages/discuss/12.html" gives "Averages"
	 * as group 1 and "12" as group 2.
	 */
	static final Pattern DISCUSS = Pattern.compile("/Aptitude/([^/]+)/discuss/(\\d+)\\.html");

	@Before
	public void setUp() throws Exception
	{
		// Must run before any start, so that the activity opens the database of this test's
		// application.
		resetRepository();
		// messages were fetched just now: these tests reach no website
		new CProfileManager(RuntimeEnvironment.getApplication()).SetMessageUpdate(Calendar.getInstance().getTimeInMillis());
	}

	// Repository keeps one instance for the process, and Robolectric gives each test a new application
	static void resetRepository() throws Exception
	{
		Field f = Repository.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		// The target is null because the field is static; the next getInstance builds a new
		// helper.
		f.set(null, null);
	}

	static MainActivity start()
	{
		// setup() takes the activity through create, start and resume, and then makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// calls the page's JavaScript interface "_"
	static void invoke(MainActivity act, String name, Object... args) throws Exception
	{
		// The shadow records each object the activity added to wvMain under its name.
		Object web = shadowOf(act.wvMain).getJavascriptInterface("_");
		// Methods are matched by name alone, so every overload of that name is called with the
		// same arguments; a String[] argument stays one element of args and Integer unboxes to
		// int.
		for(Method m : web.getClass().getDeclaredMethods())
			if(m.getName().equals(name))
			{
				m.setAccessible(true);
				m.invoke(web, args);
			}
	}

	// calls "_", runs what it posted, and returns the last URL the WebView was given
	static String call(MainActivity act, String name, Object... args) throws Exception
	{
		invoke(act, name, args);
		// idle runs every queued task, so when a call queues several loads, such as the contents
		// and then the zoom, only the last is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(act.wvMain).getLastLoadedUrl();
	}

	static List<String> query(MainActivity act, String sql, String... args)
	{
		List<String> ls = new ArrayList<String>();
		// Only the first selected column of each row is collected, as a string.
		Cursor cr = Repository.getInstance(act).getReadableDatabase().rawQuery(sql, args);
		while(cr.moveToNext())
			ls.add(cr.getString(0));
		cr.close();
		return ls;
	}

	static int count(String s, String what)
	{
		// Limit -1 keeps trailing empty strings, so a match at the very end still counts: "x,y,"
		// and "," split into three pieces and give 2.
		return s.split(Pattern.quote(what), -1).length - 1;
	}

	// subtopic (group 1) or qid (group 2) of each question sent
	static List<String> discussed(String url, int group)
	{
		List<String> ls = new ArrayList<String>();
		Matcher m = DISCUSS.matcher(url);
		// Collects the chosen group of every match in page order, duplicates included.
		while(m.find())
			ls.add(m.group(group));
		return ls;
	}

	@Test
	public void startLoadsPageThenShowsItAndStoresZoom()
	{
		MainActivity act = start();
		assertEquals("file:///android_asset/book/index.htm", shadowOf(act.wvMain).getLastLoadedUrl());
		// The first child stays shown until the page reports it has finished loading.
		assertEquals(0, act.vf.getDisplayedChild());
		shadowOf(act.wvMain).getWebViewClient().onPageFinished(act.wvMain, "file:///android_asset/book/index.htm");
		assertEquals(1, act.vf.getDisplayedChild());
		// On a normal screen the starting zoom stored is 1.0, and the ad is loaded at start.
		assertEquals(1.0f, new CProfileManager(act).ReadZoomLevel(), 0);
		assertTrue(act.mInterstitialAd.isLoaded());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void largeScreenStartsZoomedIn()
	{
		// An 800 by 1280 dp screen starts at zoom 1.3 instead of 1.0.
		assertEquals(1.3f, new CProfileManager(start()).ReadZoomLevel(), 0);
	}

	@Test
	public void contentsListEverySubtopicAndMockTestsThenZoom() throws Exception
	{
		MainActivity act = start();
		invoke(act, "initDocument");
		// runOneTask runs only the first queued task, so the contents can be read before the zoom
		// load that follows them and is checked below.
		shadowOf(Looper.getMainLooper()).runOneTask();
		String toc = shadowOf(act.wvMain).getLastLoadedUrl();
		// Mode 1 marks the contents; question pages end with mode 3 and timed tests with mode 2.
		assertTrue(toc.startsWith("javascript:{insertAJAX('") && toc.endsWith("', 1);}"));
		assertTrue(toc.contains("Aptitude Questions") && toc.contains("Reasoning Questions"));
		List<String> subtopics = query(act, "SELECT DISTINCT subtopic FROM tblx");
		// The asset data holds 11 subtopics: 5 under Aptitude and 6 under Reasoning.
		assertEquals(11, subtopics.size());
		for(String s : subtopics)
			assertTrue(s, toc.contains("_.fetchTestsBySubtopic(&#39;" + s + "&#39;);}\">" + s.replace('-', ' ') + "</a>"));
		assertTrue(toc.contains("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 15);"));
		assertTrue(toc.contains("Timed Mock Tests") && toc.contains("Increase Font") && toc.contains("Decrease Font"));
		// Nothing has been downloaded or saved in this fresh application, so the contents carry no
		// messages section.
		assertFalse(toc.contains("Internet Resources"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:$('body').css('zoom', 1.000000)", shadowOf(act.wvMain).getLastLoadedUrl());
	}

	@Test
	public void oneQuestionOfSubtopicWithRightAnswer() throws Exception
	{
		MainActivity act = start();
		String url = call(act, "fetchTestsBySubtopic", "Percentage");
		assertTrue(url.endsWith("', 3);}"));
		assertEquals(1, count(url, "class=\"ques\""));
		assertEquals(4, count(url, "<li class=\"opt\""));
		assertTrue(url.contains("id=\"divEval\"") && url.contains("Tap to Get Another Question"));
		List<String> qids = discussed(url, 2);
		assertEquals(Collections.singletonList("Percentage"), discussed(url, 1));
		Cursor cr = Repository.getInstance(act).getReadableDatabase().rawQuery("SELECT atext, btext, ctext, dtext, ans FROM tblx WHERE qid = ?", new String[] { qids.get(0) });
		cr.moveToFirst();
		// ans holds a letter a to d that picks one of the first four columns: 'c' - 'a' = 2
		// selects ctext.
		String right = cr.getString(cr.getString(4).charAt(0) - 'a');
		cr.close();
		assertEquals(1, count(url, "data-ok=\"data-ok\""));
		assertTrue(url.contains("<li class=\"opt\" data-ok=\"data-ok\">" + right + "</li>"));
		Matcher m = Pattern.compile("<li class=\"opt\" (data-ok)?").matcher(url);
		String letter = "";
		// Options are lettered by their order on the page, so a flag on the third option gives
		// "c", and the answer line must show that letter.
		for(char c = 'a'; m.find(); c++)
			if(m.group(1) != null)
				letter += c;
		assertTrue(url.contains("Answer: <b>" + letter + "</b>"));
	}

	@Test
	public void leastViewedQuestionComesFirst() throws Exception
	{
		MainActivity act = start();
		List<String> qids = query(act, "SELECT qid FROM tblx WHERE subtopic = 'Averages' ORDER BY qid");
		// Every Averages question but the second gets 3 views, leaving the second alone at 0, so
		// it has to be the one shown.
		Repository.getInstance(act).getWritableDatabase().execSQL("UPDATE tblx SET views = 3 WHERE subtopic = 'Averages' AND qid <> ?", new Object[] { qids.get(1) });
		assertEquals(Collections.singletonList(qids.get(1)), discussed(call(act, "fetchTestsBySubtopic", "Averages"), 2));
	}

	@Test
	public void timedTestOfTopic() throws Exception
	{
		MainActivity act = start();
		String url = call(act, "fetchTestsByTopics", new String[] { "Aptitude" }, 5);
		assertTrue(url.endsWith("', 2);}"));
		assertEquals(5, count(url, "class=\"ques\""));
		// Every subtopic in the timed test must belong to the Aptitude topic.
		assertTrue(query(act, "SELECT subtopic FROM tblx WHERE topic = 'Aptitude'").containsAll(discussed(url, 1)));
		assertTrue(url.contains("id=\"scard\"") && url.contains("id=\"qbar\"") && url.contains("id=\"sw\""));
		assertEquals("Your time starts now.", ShadowToast.getTextOfLatestToast());
		// a topic of 5 subtopics still fills 15 questions
		assertEquals(15, count(call(act, "fetchTestsByTopics", new String[] { "Aptitude" }, 15), "class=\"ques\""));
		// a question fewer: the test holds the 14 there are, and the question bar a cell for each
		Repository.getInstance(act).getWritableDatabase().execSQL("DELETE FROM tblx WHERE qid = (SELECT MIN(qid) FROM tblx WHERE topic = 'Aptitude')");
		url = call(act, "fetchTestsByTopics", new String[] { "Aptitude" }, 15);
		assertEquals(14, count(url, "class=\"ques\""));
		// Each "<td><a" is one cell of the question bar.
		assertEquals(14, count(url, "<td><a"));
	}

	@Test
	public void nextTestMovesOnThroughSubtopics() throws Exception
	{
		MainActivity act = start();
		List<String> first = discussed(call(act, "fetchTestsByTopics", new String[] { "Aptitude", "Reasoning" }, 5), 1);
		String url = call(act, "fetchNextTest");
		List<String> next = discussed(url, 1);
		assertEquals(5, count(url, "class=\"ques\""));
		assertEquals(5, next.size());
		// After retainAll an empty list means the next test shares no subtopic with the first.
		next.retainAll(first);
		assertTrue(next.isEmpty());
	}

	@Test
	public void doSeenCountsTheQuestionsShown() throws Exception
	{
		MainActivity act = start();
		List<String> shown = discussed(call(act, "fetchTestsByTopics", new String[] { "Reasoning" }, 5), 2);
		call(act, "doSeen");
		List<String> seen = query(act, "SELECT qid FROM tblx WHERE views = 1");
		assertEquals(5, seen.size());
		assertTrue(seen.containsAll(shown));
		// Only the five shown questions were counted; no other question has any views.
		assertEquals(shown.size(), query(act, "SELECT qid FROM tblx WHERE views > 0").size());
	}

	@Test
	public void backFromTestShowsContentsThenCloses() throws Exception
	{
		MainActivity act = start();
		call(act, "fetchTestsBySubtopic", "Analogy");
		// The first back press from a test returns to the contents (mode 1) without finishing; the
		// second one finishes the activity.
		act.onBackPressed();
		String url = shadowOf(act.wvMain).getLastLoadedUrl();
		assertTrue(url.contains("Table of Contents") && url.endsWith("', 1);}"));
		assertFalse(act.isFinishing());
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void customTestNeedsFiveTickedSubtopics() throws Exception
	{
		MainActivity act = start();
		call(act, "fetchCustomTestsByTopics", new String[] { "Reasoning" }, 5);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog sdlg = shadowOf(dlg);
		assertEquals("Make your Test", sdlg.getTitle().toString());
		List<String> subtopics = query(act, "SELECT DISTINCT subtopic FROM tblx WHERE topic = 'Reasoning'");
		// The dialog lists the Reasoning subtopics in the order the query returns them, with
		// hyphens shown as spaces.
		assertEquals(6, sdlg.getItems().length);
		for(int i = 0; i < 6; i++)
			assertEquals(subtopics.get(i).replace('-', ' '), sdlg.getItems()[i].toString());
		for(int i = 0; i < 4; i++)
			sdlg.clickOnItem(i);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With four items ticked, OK only shows a toast and the dialog stays open.
		assertEquals("Please select atleast 5 items.", ShadowToast.getTextOfLatestToast());
		assertTrue(dlg.isShowing());
		sdlg.clickOnItem(4);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dlg.isShowing());
		String url = shadowOf(act.wvMain).getLastLoadedUrl();
		assertEquals(5, count(url, "class=\"ques\""));
		// Once five items are ticked, the test of 5 questions is drawn only from those five
		// subtopics.
		assertTrue(subtopics.subList(0, 5).containsAll(discussed(url, 1)));
	}

	@Test
	public void fontSizeStepsAndNeverGoesBelowOne() throws Exception
	{
		MainActivity act = start();
		// Each step is 0.15: from 1.0 the zoom goes up to 1.15, and two steps down end at 1.0
		// rather than 0.85.
		assertEquals("javascript:$('body').css('zoom', 1.150000)", call(act, "fontSize", true));
		call(act, "fontSize", false);
		assertEquals("javascript:$('body').css('zoom', 1.000000)", call(act, "fontSize", false));
		assertEquals(1.0f, new CProfileManager(act).ReadZoomLevel(), 0);
	}

	@Test
	public void zoomSurvivesNewStart() throws Exception
	{
		call(start(), "fontSize", true);
		// The second start reads the stored 1.15, and because call idles the looper, the zoom load
		// that follows the contents is what it returns.
		assertEquals("javascript:$('body').css('zoom', 1.150000)", call(start(), "initDocument"));
	}

	@Test
	public void linksOutStartTheirIntents() throws Exception
	{
		MainActivity act = start();
		invoke(act, "rateApp");
		// rateApp opens the store page for the app's own package.
		assertEquals(Uri.parse("http://market.android.com/details?id=in.gartatix.aptitude.reasoning.bank.exams.ibps"), shadowOf(act).getNextStartedActivity().getData());
		invoke(act, "visit", "http://apps.example/page");
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://apps.example/page"), intent.getData());
		invoke(act, "shareApp");
		intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("market.android.com/details?id=in.gartatix.aptitude.reasoning.bank.exams.ibps"));
		invoke(act, "joinUs");
		// No app can handle a mailto SENDTO yet, so joinUs starts nothing; once one is registered
		// it starts the SENDTO intent.
		assertNull(shadowOf(act).getNextStartedActivity());
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
		invoke(act, "joinUs");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(act).getNextStartedActivity().getAction());
		invoke(act, "showToast", "Hello there");
		assertEquals("Hello there", ShadowToast.getTextOfLatestToast());
	}
}

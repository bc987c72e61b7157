package in.gartatix.aptitude.reasoning.bank.exams.ibps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The start command (README): starts MainActivity under Robolectric as Android would, lets the page finish
// and call _.initDocument() as it does, and prints what the WebView was given.
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// the messages download is done before the page asks for the contents
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		String url = shadowOf(act.wvMain).getLastLoadedUrl();
		System.out.println(url);
		// Robolectric's WebView loads nothing, so the page's finish is reported by hand.
		shadowOf(act.wvMain).getWebViewClient().onPageFinished(act.wvMain, url);
		MainActivityTest.invoke(act, "initDocument");
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time so that each URL the WebView is given is printed, not only the
		// last.
		while(!looper.isIdle())
		{
			looper.runOneTask();
			if(!url.equals(shadowOf(act.wvMain).getLastLoadedUrl()))
			{
				url = shadowOf(act.wvMain).getLastLoadedUrl();
				// The line breaks are only for reading the output; the WebView got the URL without
				// them.
				System.out.println(url.replace("<h3", "\n<h3").replace("<li>", "\n<li>").replace("<div class=\"footer\">", "\n<div class=\"footer\">"));
			}
		}
	}
}

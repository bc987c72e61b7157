/*
 * Runs a quiz app whose whole interface is one WebView page loaded from the bundled assets; Java
 * builds HTML fragments and pushes them into that page through javascript: URLs that call the
 * page's insertAJAX function. The page calls back through a bridge object registered under the
 * name "_". The bridge asks for practice questions by subtopic, timed tests by topic, or a custom
 * test chosen in a dialog; its calls are posted to mHandler so that sendNextTest and sendTOC touch
 * the WebView on the main thread. Questions come from table tblx through Repository; options are
 * shuffled and less-viewed questions are picked first. Zoom level and the last message-refresh
 * time are kept through CProfileManager, and an interstitial ad is shown every third test.
 */
package in.gartatix.aptitude.reasoning.bank.exams.ibps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.gartatix.utility.CMessageManager;
import in.gartatix.utility.Repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Hosts the WebView and implements CMessageManager.InformSuccess, so the message manager can
 * report a finished download back to it.
 */
public class MainActivity extends Activity implements CMessageManager.InformSuccess
{	
	final String BASEFOLDER = "book/";
	/**
	 * Base for page and image paths inside the assets folder "book"; index.htm is loaded relative
	 * to it.
	 */
	final String BASEURL = "file:///android_asset/" + BASEFOLDER;
	WebView wvMain = null;
	ViewFlipper vf = null;
	/**
	 * Page zoom factor applied through CSS zoom; 1.0 is normal size, and fontSize never lets it
	 * drop below 1.
	 */
	private float mKitkatZoomLevel = 1.0f;
	private CProfileManager mcpm;
	private Repository mRepo;
	private CMessageManager mMsgMan;
	InterstitialAd mInterstitialAd;
	
	/**
	 * Loads a fresh ad so one is ready for the next sendNextTest that reaches a multiple of three.
	 */
	private void requestNewInterstitial()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy()
	{
		wvMain.loadUrl("");
		super.onDestroy();
	}
	
	/**
	 * While the table of contents is showing, Back does its default job; from a question or test
	 * page it returns to the table of contents instead.
	 */
	@Override
	public void onBackPressed()
	{
		if(isTocShown)
			super.onBackPressed();
		else
			sendTOC();
	}
		
	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);			
		mcpm = new CProfileManager(this);
		mRepo = Repository.getInstance(this);
		mMsgMan = new CMessageManager(this, this);
		
		wvMain = this.findViewById(R.id.wvMain);
		vf = this.findViewById(R.id.vf);
		// Shows the flipper's first child until onPageFinished switches it to the page.
		vf.setDisplayedChild(0);
		// Read zoom level if already exists. else set to default values.
		mKitkatZoomLevel = mcpm.ReadZoomLevel();
		// A negative stored value is treated as "never set", so a first-run default is picked from
		// the screen's physical diagonal. For example, 1080x1920 pixels at 420 dpi gives 2.57 by
		// 4.57 inches, about 5.2 inches, so 1.0; 1200x1920 at 240 dpi gives 5 by 8 inches, about
		// 9.4, so 1.3.
		if(mKitkatZoomLevel < 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        float yInches= metrics.heightPixels/metrics.ydpi;
	        float xInches= metrics.widthPixels/metrics.xdpi;
	        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
	        if (diagonalInches>=6.5)
	        	mKitkatZoomLevel = 1.3f;
	        else
	        	mKitkatZoomLevel = 1.0f;
			// Stored so later launches skip the screen measurement and keep any size the user set.
			mcpm.SetZoomLevel(mKitkatZoomLevel);
		}
		// Prevent the default long click listener which includes 'Save Image' etc options		
		wvMain.setOnLongClickListener(new View.OnLongClickListener() {
		    // Returning true consumes the long press, so the WebView's own context menu never
		    // appears.
		    public boolean onLongClick(View arg0) {		        
		        return true;
		    }
		});
		WebSettings webSettings = wvMain.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// The page reaches every CWebInterface method through this name, for example
		// _.fetchTestsBySubtopic(...) in the generated links.
		wvMain.addJavascriptInterface(new CWebInterface (), "_");
		
		wvMain.setWebViewClient(new WebViewClient()
		{				
			public void onPageFinished(WebView view, String url)
			{
				// Switches from the first child of the flipper to the second once the page has
				// finished loading.
				vf.setDisplayedChild(1);
			}
		});
		wvMain.loadUrl(BASEURL + "index.htm");
		
		// Load Ads
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.adunit));
		
		mInterstitialAd.setAdListener(new AdListener() {
		    @Override
		    public void onAdClosed() {
		    	// Reloads after each close, since a shown interstitial cannot be shown again.
		    	requestNewInterstitial();
		    }
		});
		requestNewInterstitial();
		
		// Refreshes messages from the website only when the last recorded refresh is more than
		// seven days old. With a refresh stored eight days ago, the stored time is below now minus
		// seven days, so a download starts and downloadDone records the new time.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);		
		if(mcpm.ReadMessageUpdate() < c.getTimeInMillis())
			mMsgMan.getMessagesFromWebsite();
	}
	
	@Override
	public void downloadDone()
	{
		// Records the current time so onCreate's seven-day check skips downloads until a week has
		// passed.
		mcpm.SetMessageUpdate(Calendar.getInstance().getTimeInMillis());
	}
	
	/**
	 * Created during construction on the main thread, so every Runnable posted here runs on the UI
	 * thread where the WebView may be used.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Posts the CSS zoom change instead of calling loadUrl directly, because fontSize calls this
	 * from the JavaScript bridge thread. %f writes six decimals, so 1.3 becomes 1.300000 in the
	 * script.
	 */
	void setNewZoomLevel()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				wvMain.loadUrl(String.format("javascript:$('body').css('zoom', %f)", mKitkatZoomLevel));
			}
		});
	}
	
	private final class CWebInterface
	{
		final String APPONPLAYSTORE = "http://market.android.com/details?id=in.gartatix.aptitude.reasoning.bank.exams.ibps";
		
		@JavascriptInterface
	    public void showToast(String toast)
		{
	        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
	    }
		
		/**
		 * Called by the page once it is ready. Inserts the table of contents first;
		 * setNewZoomLevel posts a second Runnable, so the zoom is applied after the contents are
		 * in place.
		 */
		@JavascriptInterface
		public void initDocument()
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					sendTOC();
					setNewZoomLevel();
				}
			});
		}
		
		@JavascriptInterface
	    public void fetchTestsBySubtopic(final String subTopic)
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					// A single subtopic with setOfN 1 makes sendNextTest build one question
					// without timer or score card.
					assembleTests(new String[] { subTopic }, 1);		   
				}
			});
	    }
		
		/**
		 * Finds every subtopic under the given topics, shuffles them and builds a timed test of
		 * setOfN questions spread across them. The query runs on the calling thread; only
		 * assembleTests is posted to the UI thread.
		 */
		@JavascriptInterface
		public void fetchTestsByTopics(final String[] arrTopics, final int setOfN)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("(");
		
			for(String t : arrTopics)
				sb.append("?, ");
			// The trailing '0' closes the list after the last ", " and keeps it valid for an empty
			// array. For {"Aptitude", "Reasoning"} the clause becomes "(?, ?, '0')", with both
			// names bound to the placeholders.
			sb.append("'0')");
			final ArrayList<String> lsSubtopics = new ArrayList<String>();		
			SQLiteDatabase db = mRepo.getReadableDatabase();
			Cursor cr = db.rawQuery("SELECT DISTINCT subtopic FROM tblx WHERE topic IN " + sb, arrTopics);
			if(cr.moveToFirst())
			{
				do{
				lsSubtopics.add(cr.getString(0));} while(cr.moveToNext());
			}
			cr.close();
			mRepo.close();
			
			// Shuffling here means successive tests walk the subtopics in a random but fixed
			// round-robin order.
			Collections.shuffle(lsSubtopics);
			mHandler.post(new Runnable()
			{
				public void run()
				{
					assembleTests(lsSubtopics.toArray(new String[0]), setOfN);	
				}
			});
		}
		
		/**
		 * Unlike fetchTestsByTopics, lets the user choose the subtopics in a dialog before any
		 * test is built.
		 */
		@JavascriptInterface
		public void fetchCustomTestsByTopics (String[] arrTopics, final int setOfN)
		{
			pickSubTopics(arrTopics, setOfN);
		}

		/**
		 * Adds one to the views count of every question on the current test page. sendNextTest
		 * orders candidates by views ascending, so seen questions move behind unseen ones. The
		 * "(?, ..., '0')" list again keeps the clause valid when alTestQuestions is empty.
		 */
		@JavascriptInterface
		public void doSeen()
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					SQLiteDatabase db = mRepo.getReadableDatabase();
					StringBuilder sb = new StringBuilder();
					ArrayList<String> qids = new ArrayList<String>();
					sb.append("(");
					for(CQuestionData ques : alTestQuestions)
					{
						sb.append("?, ");
						qids.add(ques.QID);
					}
					sb.append("'0')");
					
					db.execSQL("UPDATE tblx SET views = views + 1 WHERE qid IN " + sb, qids.toArray());			
					db.close();
				}
			});
		}
		
		/**
		 * Asked by the page's "Get Another" button; continues the same subtopic cycle without
		 * resetting mArrIter.
		 */
		@JavascriptInterface
		public void fetchNextTest()
		{
			mHandler.post(new Runnable()
			{
				public void run()
				{
					sendNextTest();
				}
			});
		}
	
		/**
		 * Opens any link the page passes in with the system's view handler.
		 */
		@JavascriptInterface
		public void visit(String link)
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(marketIntent);
		}
		
		/**
		 * Opens the app's market listing URL held in APPONPLAYSTORE.
		 */
		@JavascriptInterface
		public void rateApp()
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(APPONPLAYSTORE));
			startActivity(marketIntent);
		}
		
		/**
		 * Shows the system share chooser with a plain-text message ending in the market listing
		 * URL.
		 */
		@JavascriptInterface
		public void shareApp()
		{
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Have a look at this nice app: " + APPONPLAYSTORE);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, "Share App"));
		}		
		
		@JavascriptInterface
		public void joinUs()
		{
        	Intent intent = new Intent(Intent.ACTION_SENDTO);
        	intent.setData(Uri.parse("mailto:"));
        	
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "sales@apps.example" });
            intent.putExtra(Intent.EXTRA_TEXT, "Add my email to your mailing list. I would like to receive free ebooks, downloads, discounts and useful updates from time to time.");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Add me to your mailing list!");

            // Starts the mail composer only when some app can take SENDTO with a mailto: address;
            // startActivity would throw ActivityNotFoundException otherwise.
            if (intent.resolveActivity(getPackageManager()) != null)
            	startActivity(intent);
		}
		
		/**
		 * Each call changes zoom by 0.15, saves it and reapplies it; shrinking stops at 1. For
		 * example 1.3 goes to 1.15, then 1.0, then stays at 1.0.
		 */
		@JavascriptInterface
		public void fontSize(boolean abInc)
		{
			if(abInc)
			{
				mKitkatZoomLevel += 0.15f;
				mcpm.SetZoomLevel(mKitkatZoomLevel);
			}
			else
			{
				mKitkatZoomLevel = Math.max(mKitkatZoomLevel - 0.15f, 1);
				mcpm.SetZoomLevel(mKitkatZoomLevel);
			}
			setNewZoomLevel();
		}
	}
	
	/**
	 * Subtopics of the current test series; sendNextTest reads them in a cycle.
	 */
	String[] mArrSubTopics;
	/**
	 * mArrIter is the index of the next subtopic to use and wraps to 0 at the end of
	 * mArrSubTopics; mSetOfN is the number of questions per page.
	 */
	int mArrIter, mSetOfN;
	
	/**
	 * Starts a new series: resets the cycle to the first subtopic and clears isTocShown so Back
	 * returns to the table of contents.
	 */
	private void assembleTests(String[] arrSubTopics, int setOfN)
	{
		mArrSubTopics = arrSubTopics;
		mArrIter = 0;
		mSetOfN = setOfN;
		isTocShown = false;
		sendNextTest();
	}
	
	//////////////////////////////////////////////////////////////////
	// Pick the subtopics interactively
	AlertDialog.Builder mDialogBuilder;
	/**
	 * Raw subtopic names ticked in the custom-test dialog; cleared each time the dialog is built.
	 */
	ArrayList<String> mDialogSubTopics = new ArrayList<String>(); 
	/**
	 * Runs the same subtopic query as fetchTestsByTopics, then shows a multi-choice dialog; the
	 * test is built only when OK is pressed with at least five subtopics ticked.
	 */
	private void pickSubTopics(String[] arrTopics, final int setOfN)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
	
		for(String t : arrTopics)
			sb.append("?, ");
		sb.append("'0')");

		final ArrayList<String> lsSubtopics = new ArrayList<String>();		
		SQLiteDatabase db = mRepo.getReadableDatabase();
		Cursor cr = db.rawQuery("SELECT DISTINCT subtopic FROM tblx WHERE topic IN " + sb, arrTopics);
		if(cr.moveToFirst())
		{
			do{
			lsSubtopics.add(cr.getString(0));} while(cr.moveToNext());
		}
		cr.close();
		mRepo.close();
		
		mDialogSubTopics.clear();
		// The builder is made once and reused. Each call replaces its item list through
		// setMultiChoiceItems, and create() returns a fresh dialog.
		if(mDialogBuilder == null)
		{
			// Clicking the empty Cancel listener still dismisses the dialog, as AlertDialog does
			// by default.
			mDialogBuilder = new AlertDialog.Builder(this).setTitle("Make your Test").setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			})
			.setPositiveButton("OK",  null)
			.setCancelable(true);
		}
		
		// Labels show hyphens as spaces, but selections are stored from lsSubtopics by index, so
		// the raw names still match the database.
		String[] arrItems = new String[lsSubtopics.size()];
		for(int x = 0; x < lsSubtopics.size(); ++x)
			arrItems[x] = lsSubtopics.get(x).replaceAll("-", " ");
		
		mDialogBuilder.setMultiChoiceItems(arrItems, null, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, final int which, boolean isChecked)
			{
				// which is the item's position, matching the same index in lsSubtopics because
				// arrItems was built in list order.
				String strSubTopic = lsSubtopics.get(which);
				if (isChecked)
				{		
					mDialogSubTopics.add(strSubTopic);
				}
				else
				{
					mDialogSubTopics.remove(strSubTopic);
				}
			}
		});
		
		final AlertDialog dlg = mDialogBuilder.create();		
		// The OK button gets a null listener above and its real listener here once the dialog is
		// shown. A listener set on the builder would close the dialog even when fewer than five
		// items are ticked.
		dlg.setOnShowListener(new DialogInterface.OnShowListener()
		{
			public void onShow(DialogInterface dialog)
			{
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						// With fewer than five ticked, only a toast appears and the dialog stays
						// open for more choices.
						if(mDialogSubTopics.size() < 5)
						{	
							Toast.makeText(MainActivity.this, "Please select atleast 5 items.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							// Posted so that assembleTests and sendNextTest run after this click
							// handler returns.
							mHandler.post(new Runnable()
							{
								public void run()
								{
									assembleTests(mDialogSubTopics.toArray(new String[0]), setOfN);
								}
							});
							dlg.dismiss();
						}
					}
				});
			}
		});
		dlg.show();
	}
	//////////////////////////////////////////////////////////////////
	
	
	private String mToc;
	/**
	 * True while the table of contents is the page content; onBackPressed uses it to choose
	 * between finishing and returning to the contents.
	 */
	private boolean isTocShown = false; 
	private final String LOGO = "<div style=\"text-align: center\"><img src=\"gartatix96.png\" /></div>";
	
	/**
	 * Builds the table-of-contents HTML once and caches it in mToc. Each call adds the current
	 * common messages, the logo and the font buttons, then injects the result with insertAJAX mode
	 * 1.
	 */
	private void sendTOC()
	{
		if(mToc == null)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("<div>");
			sb.append("<h2 class=\"h2hdg norm\">Table of Contents</h2>");
			sb.append("<div style=\"text-align: center\">");
			sb.append("<a href=\"javascript:\" onclick=\"javascript:ahref(&#39;https://apps.example/developer&#39;)\"><img src=\"dev.png\" style=\"width: 15%; margin: 4px;\" />Developer</a>");
			sb.append("<hr style=\"margin: auto; width: 25%; border-color: darkgreen\" />");
			sb.append("</div>");
			
			sb.append("<div class=\"ins norm\">");
			sb.append("<p style=\"text-align: justify\">");
			sb.append("This is a topic wise collection of questions. Click on the links below to obtain a series of questions for practice. Each question is fully solved. You can even prepare your own mock tests and practice them in the standard online format.");
			sb.append("</p>");
			sb.append("</div>");
			
			sb.append("</div>");
			
			sb.append("<div>");
			sb.append("<style type=\"text/css\" scoped=\"scoped\">ol li {font-weight: bold;line-height: 2.5em;padding:2px;}a{text-decoration:none;}"
				+ "h3.rax {font-weight: bold;background-color:green;display:inline-block;padding:4px;color:white;}"
				+ "div.rux {background-color:#FFFF66;padding:4px 2px 4px 2px;text-align:center}"
				+ "div.rux a {color:red; text-decoration:underline;padding:2px;}"
				+ "div.footer{background-color:#dfdfdf; color:black;padding:5px;text-align:center;}"
				+ "div.footer a{color:black;text-decoration:underline;margin:3px;}"
				+ "</style>");
			
			// A topic heading is opened whenever the topic differs from the previous row.
			// Subtopics are therefore grouped only as far as rows of one topic come one after
			// another.
			Cursor cr = mRepo.getReadableDatabase().rawQuery("SELECT DISTINCT topic, subtopic FROM tblx", null);
			String topic = "";
			if(cr.moveToFirst())
			{
				int iListCtr = 1;
				do
				{					
					if(!topic.equals(cr.getString(0)))
					{
						// The counter restarts for each topic, so the rate/share bar lands on the
						// 15th, 30th, and so on, subtopic of every topic.
						iListCtr = 1;
						// No list is open before the first topic, so the first heading skips the
						// closing tag.
						if(!topic.isEmpty())
							sb.append("</ol>");
						topic = cr.getString(0);
						sb.append(String.format("<h3 class=\"rax\">%s Questions</h3><div class=\"ins\"><p>Click on the following subtopics to crack the questions one by one.</p></div><ol>", topic));
					}
					String subTopic = cr.getString(1);
					// &#39; stands in for single quotes because the whole HTML later sits inside a
					// single-quoted JavaScript string passed to insertAJAX. prevScrollPos saves
					// the list position before the question replaces it.
					String fxCall = String.format("javascript:{prevScrollPos = $(window).scrollTop(); _.fetchTestsBySubtopic(&#39;%s&#39;);}", subTopic);
					sb.append(String.format("<li><a href=\"javascript:void(0);\" onclick=\"%s\">%s</a>%s</li>", fxCall, subTopic.replaceAll("-", " "), (iListCtr++ % 15 == 0) ? ("<div class=\"rux\"><a href=\"javascript:\" onclick=\"javascript:_.rateApp();\">Rate</a> | <a href=\"javascript:\" onclick=\"javascript:ahref(&#39;http://apps.example/home/aptitude?app=0&#39;)\">apps.example</a> | <a href=\"javascript:\" onclick=\"javascript:_.shareApp();\">Share</a> | <a href=\"javascript:\" onclick=\"javascript:_.joinUs();\">Join</a></div>") : ""));
				} while(cr.moveToNext());
			}
			// Closes the last topic's list; when the query returns no rows this closes only the
			// wrapper div opened before the style block.
			sb.append("</ol></div>");
			cr.close();
			mRepo.close();
			
			// Fixed entries for timed tests: topic sets Aptitude, Reasoning or both, each as a
			// shuffled series or a custom pick, with 5, 10 or 15 questions per test.
			sb.append("<h3 class=\"rax\">Timed Mock Tests</h3><div class=\"ins\"><p>Pick your test from the various combinations below.</p></div><ol>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchTestsByTopics(topics, 5);}\">");
			sb.append("Aptitude only(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchTestsByTopics(topics, 10);}\">");
			sb.append("Aptitude only(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchTestsByTopics(topics, 15);}\">");
			sb.append("Aptitude only(15Q)");
			sb.append("</a></li>");

			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchCustomTestsByTopics(topics, 5);}\">");
			sb.append("Custom Aptitude only(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchCustomTestsByTopics(topics, 10);}\">");
			sb.append("Custom Aptitude only(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;]; _.fetchCustomTestsByTopics(topics, 15);}\">");
			sb.append("Custom Aptitude only(15Q)");
			sb.append("</a></li>");
			
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 5);}\">");
			sb.append("Reasoning only(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 10);}\">");
			sb.append("Reasoning only(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 15);}\">");
			sb.append("Reasoning only(15Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 5);}\">");
			sb.append("Custom Reasoning(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 10);}\">");
			sb.append("Custom Reasoning(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 15);}\">");
			sb.append("Custom Reasoning(15Q)");
			sb.append("</a></li>");
			
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 5);}\">");
			sb.append("Aptitude + Reasoning(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 10);}\">");
			sb.append("Aptitude + Reasoning(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchTestsByTopics(topics, 15);}\">");
			sb.append("Aptitude + Reasoning(15Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 5);}\">");
			sb.append("Aptitude + Reasoning Custom(5Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 10);}\">");
			sb.append("Aptitude + Reasoning Custom(10Q)");
			sb.append("</a></li>");
			sb.append("<li><a href=\"javascript:void(0);\" onclick = \"javascript:{ prevScrollPos = $(window).scrollTop(); var topics = ");
			sb.append("[&#39;Aptitude&#39;, &#39;Reasoning&#39;]; _.fetchCustomTestsByTopics(topics, 15);}\">");
			sb.append("Aptitude + Reasoning Custom(15Q)");
			sb.append("</a></li>");
			
			sb.append("</ol>");
			
			mToc = sb.toString();
		}
		
		// Fetched on every call, so downloaded messages show up even though mToc is cached. Only
		// text longer than 20 characters gets the "Internet Resources" heading.
		String strUsefulResources = mMsgMan.getMessage(CMessageManager.COMMONTOPIC);
		if(strUsefulResources.length() > 20)
			strUsefulResources = "<h3 class=\"rax\">Internet Resources</h3><div class=\"ins\"><p>Internet is required for the links below.</p></div>" + strUsefulResources;
		
		final String strJavaScriptInject = String.format("javascript:{insertAJAX('%s', 1);}", mToc + strUsefulResources + LOGO + "<div class=\"footer\">"
				+ "<a href=\"javascript:\" onclick=\"javascript:_.fontSize(true);\">Increase Font</a>"
				+ " | "
				+ "<a href=\"javascript:\" onclick=\"javascript:_.fontSize(false);\">Decrease Font</a>"
				+ "</div>");
		wvMain.loadUrl(strJavaScriptInject);
		// Set only after the contents are injected, so Back from here finishes the activity.
		isTocShown = true;
	}
	
	/**
	 * Holds template.htm split at each marker; sendNextTest fills the values between pieces 0 to
	 * 15, so the file needs at least fifteen markers.
	 */
	private String[] mQuestionTemplate = null;
	/**
	 * Reads template.htm once and caches the split pieces. After an IOException the field stays
	 * null, so the next call tries again.
	 */
	private String[] readQuestionTemplate()
	{
		if(mQuestionTemplate == null)
		{
			StringBuilder buf = new StringBuilder();
			AssetManager assetManager = getResources().getAssets();
			InputStream in = null;
			BufferedReader buffrdr = null;
			try
			{
				in = assetManager.open("template.htm");
				buffrdr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String str;
				while ((str = buffrdr.readLine()) != null) 
				{
					// Lines are joined with no separator, since readLine drops line breaks; the
					// template's HTML does not depend on them.
					buf.append(str);
				}	
				mQuestionTemplate = buf.toString().split("#-GARTATIX-#");
			}
			catch(IOException e)
			{				
			}
			finally
			{
				if(in != null)
				{
					try
					{
						in.close();
					}
					catch(IOException e)
					{
					}
				}
				
				if(buffrdr != null)
				{
					try 
					{
					    buffrdr.close();
					} 
					catch (IOException e) {}
				}
			}
		}
		return mQuestionTemplate;
	}
	
	/**
	 * One question with its four options shuffled and the answer letters recomputed to match the
	 * new order. SText has repeated spaces collapsed outside pre blocks.
	 */
	class CQuestionData
	{
		/**
		 * One answer option; IsAnswer travels with the text so shuffling keeps the answer
		 * attached.
		 */
		public class COption
		{
			public String Text;
			public boolean IsAnswer;
			
			public COption(String t, boolean ans)
			{
				Text = t;
				IsAnswer = ans;
			}
		}
		
		public String QText;
		public ArrayList<COption> Options = new ArrayList<COption>();
		/**
		 * AnsText holds the letters of the correct options after shuffling; SubTopic and QID go
		 * into the discussion link, and QID is also used by doSeen.
		 */
		public String SText, AnsText, SubTopic, QID;
		
		@SuppressLint("DefaultLocale")
		public CQuestionData(String _qtext, String _atext, String _btext, String _ctext, String _dtext, String _stext, String anstext, String subtopic, String qid)
		{
			_stext = ExtractData(_stext);
			
			QText = _qtext;
			SText = _stext;
			
			// Lower-casing lets "A" or "a" match; several letters such as "ac" mark several
			// correct options.
			anstext = anstext.toLowerCase();
			Options.add(new COption(_atext, anstext.contains("a")));
			Options.add(new COption(_btext, anstext.contains("b")));
			Options.add(new COption(_ctext, anstext.contains("c")));
			Options.add(new COption(_dtext, anstext.contains("d")));
			
			Collections.shuffle(Options);
			
			// Rebuilds the answer letters from new positions. If the answer was "b" and that
			// option moved to the third slot, AnsText becomes "c".
			AnsText = (Options.get(0).IsAnswer ? "a" : "") + (Options.get(1).IsAnswer ? "b" : "") + (Options.get(2).IsAnswer ? "c" : "") + (Options.get(3).IsAnswer ? "d" : "");
			SubTopic = subtopic;
			QID = qid;
		}
		
		/**
		 * Reads strVal line by line. Outside pre blocks it collapses runs of spaces and joins
		 * lines directly; inside them it keeps spacing and adds an encoded CR LF after each line,
		 * since readLine removed the breaks.
		 */
		private String ExtractData(String strVal)
		{
			StringBuilder strData = new StringBuilder();
			
			BufferedReader sr = new BufferedReader(new StringReader(strVal));
			boolean bInsidePreTag = false;
			String strLine = null;
			
			try
			{
				strLine = sr.readLine();
			}
			catch (IOException e)
			{				
			}
			
			while (strLine != null)
			{
				/**** Extract necessary data only *****/

				int iIndexOfPreStart = strLine.indexOf("<pre");
				// When both tags appear, the later one decides: "</pre> x <pre>" leaves the block
				// open. A line holding only "<pre" opens it and one holding only "</pre>" closes
				// it, so the closing line itself gets spaces collapsed and no line break.
				int iIndexOfPreEnd = strLine.indexOf("</pre>");

				if (iIndexOfPreEnd >= 0 || iIndexOfPreStart >= 0)
					if (iIndexOfPreStart > iIndexOfPreEnd)
						bInsidePreTag = true;
					else
						bInsidePreTag = false;

				// Repeats until no double space is left: five spaces become three, then two, then
				// one.
				if (!bInsidePreTag)
					while (strLine.contains("  "))
						strLine = strLine.replaceAll("  ", " ");

				if (bInsidePreTag)
				{
					strData.append(strLine);
					strData.append("&#13;&#10;");
				}
				else
				{
					strData.append(strLine);
				}
				// Cleared first so a failing readLine ends the loop instead of repeating the same
				// line.
				strLine = null;
				try
				{
					strLine = sr.readLine();
				}
				catch (IOException e)
				{					
				}
			}
			
			try
			{
				sr.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return strData.toString();
		}
	}
	
	/**
	 * Questions on the current page; doSeen reads this list to update their view counts.
	 */
	ArrayList<CQuestionData> alTestQuestions = new ArrayList<CQuestionData>();
	/**
	 * Starts at 2, so the first test shows no ad, the second does if one is loaded, and after that
	 * every third test: 2nd, 5th, 8th and so on.
	 */
	int clickCounter = 2; 
	/**
	 * Builds the next page of mSetOfN questions from the next subtopics in the cycle, puts it into
	 * the template and injects it. Counts more than 1 get a timer, score card and question bar; a
	 * count of 1 gets a single-question page.
	 */
	private void sendNextTest()
	{
		if(clickCounter % 3 == 0 && mInterstitialAd.isLoaded())
			mInterstitialAd.show();
		clickCounter++;
		alTestQuestions.clear();
		
		// Takes at most one question slot per subtopic. With 12 subtopics and setOfN 5, each call
		// uses the next five and mArrIter wraps past the end.
		int numSubTopicsToPick = Math.min(mArrSubTopics.length, mSetOfN);
		ArrayList<String> alSubTopics = new ArrayList<String>();
		
		int x;
		for(x = 0; x < numSubTopicsToPick; ++x)
		{
			alSubTopics.add(mArrSubTopics[mArrIter++]);
			if(mArrIter == mArrSubTopics.length)
				mArrIter = 0;
		}
				
		SQLiteDatabase db = mRepo.getReadableDatabase();

		StringBuilder sbUNIONQuery = new StringBuilder();
		
		// When there are fewer subtopics than questions, each subtopic gives several rows. With 3
		// subtopics and setOfN 10, lim is 10/3+1 = 4, so up to 12 rows come back and the extra are
		// cut later.
		int lim = 1; // 1 is default value to include the topics specifically even if setOfN is small
		if(mArrSubTopics.length < mSetOfN)
			lim = (mSetOfN / mArrSubTopics.length) + 1;
		
		// One SELECT per picked subtopic, each taking its least-viewed rows; UNION merges them and
		// drops duplicate rows.
		for(x = 0; x < alSubTopics.size(); ++x)
			sbUNIONQuery.append(String.format("SELECT * FROM (SELECT qtext, atext, btext, ctext, dtext, soltext, ans, qid, subtopic FROM tblx WHERE subtopic = ? ORDER BY views ASC LIMIT %d) UNION ", lim));
		// Closing arm so the last "UNION " is always followed by a query; it adds at most one row
		// whose subtopic is '0'.
		sbUNIONQuery.append("SELECT * FROM (SELECT qtext, atext, btext, ctext, dtext, soltext, ans, qid, subtopic FROM tblx WHERE subtopic = '0' ORDER BY views ASC LIMIT 1)");
		
		// one bound subtopic per placeholder, in the same order
		Cursor cr = db.rawQuery(sbUNIONQuery.toString(), alSubTopics.toArray(new String[0]));
		if(cr.moveToFirst())
		{
			do
			{
				// Column 8 is subtopic and column 7 is qid, swapped to match the constructor's
				// order.
				CQuestionData cq = new CQuestionData(cr.getString(0), cr.getString(1), cr.getString(2), cr.getString(3),
						cr.getString(4), cr.getString(5), cr.getString(6), cr.getString(8), cr.getString(7));
				alTestQuestions.add(cq);
			} while(cr.moveToNext());
		}
		cr.close();
		mRepo.close();
		// Cuts the list down to mSetOfN before shuffling, dropping rows from the end of the union
		// result.
		alTestQuestions.subList(Math.min(mSetOfN, alTestQuestions.size()), alTestQuestions.size()).clear();
		Collections.shuffle(alTestQuestions);
		
		// setOfN 1 comes only from fetchTestsBySubtopic; larger values come from the timed tests.
		boolean bIsMultiQuestion = mSetOfN > 1;
		String[] questionTemplate = readQuestionTemplate();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<style type=\"text/css\" scoped=\"scoped\">div p:first-child {display: inline;}div.ins {font-style: italic;}h3.ky{background-color:#dfdfdf;padding:5px;}</style>");
		
		sb.append((bIsMultiQuestion)
				? "<div id=\"sw\"></div> "
				+ "<div class=\"xdis\"><hr id=\"rcard\" class=\"qres\" /><table id=\"scard\"><caption><b>Your Score</b></caption><tr><td>Correct Answers:</td><td id=\"trR\"></td></tr><tr><td>Wrong Answers:</td><td id=\"trW\"></td></tr><tr><td>Unattempted:</td><td id=\"trU\"></td></tr><tr><td>Time Taken:</td><td id=\"trT\"></td></tr><tr><td>Time/Question:</td><td id=\"trP\"></td></tr></table><hr class=\"qres\" /></div>"
				: "");
		
		// Question number shown in multi-question pages; it increases only in that mode.
		int quesSequence = 1;
		for(CQuestionData ques : alTestQuestions)
		{
			// Interleaves 16 template pieces with 15 values. Arguments are evaluated left to
			// right, so the id reads quesSequence before the later ++: question 1 gets id z0 and
			// number 1. data-ok marks the correct options for the page's script, and only
			// single-question pages get the divEval id.
			sb.append(String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s",
					questionTemplate[0],
					String.format("id=\"z%d\" ", quesSequence - 1),
					questionTemplate[1], 
					(bIsMultiQuestion) ? quesSequence++ : "", 
					questionTemplate[2],
					ques.QText,
					questionTemplate[3], 
					(ques.Options.get(0).IsAnswer) ? "data-ok=\"data-ok\"" : "",
					questionTemplate[4],
					ques.Options.get(0).Text,
					questionTemplate[5],
					(ques.Options.get(1).IsAnswer) ? "data-ok=\"data-ok\"" : "",
					questionTemplate[6],
					ques.Options.get(1).Text,
					questionTemplate[7],
					(ques.Options.get(2).IsAnswer) ? "data-ok=\"data-ok\"" : "",
					questionTemplate[8],
					ques.Options.get(2).Text,
					questionTemplate[9],
					(ques.Options.get(3).IsAnswer) ? "data-ok=\"data-ok\"" : "",
					questionTemplate[10],
					ques.Options.get(3).Text,
					questionTemplate[11],
					(bIsMultiQuestion) ? "" : "id=\"divEval\"",
					questionTemplate[12],
					ques.AnsText,
					questionTemplate[13],
					ques.SText,
					questionTemplate[14],
					String.format("&#39;http://apps.example/Home/Aptitude/%s/discuss/%s.html&#39;", ques.SubTopic, ques.QID),
					questionTemplate[15]));			
		}
		
		// This button calls _.fetchNextTest, which continues the same subtopic cycle.
		sb.append(String.format("<div class=\"taCen xdis\"><a href=\"javascript:void(0);\" style=\"background-color: red;\" onclick=\"javascript:_.fetchNextTest();\" class=\"myButton\">Tap to Get Another %s &raquo;</a></div>", (bIsMultiQuestion) ? "Test" : "Question"));
		// data-scroll names the element to scroll to after evaluation: the score card in tests,
		// the single solution block otherwise.
		sb.append(String.format("<div class=\"taCen\"><a class=\"myButton\" data-scroll=\"%s\" onclick=\"fx(this);\"  id=\"evalSol\">Evaluate and See Solution%s</a></div><hr class=\"qdiv\" />", (bIsMultiQuestion) ? "rcard" : "divEval", (bIsMultiQuestion) ? "s" : ""));
		
		if(bIsMultiQuestion)
		{
			sb.append("<div id=\"qbar\"><div class=\"hfoot\" style=\"text-align:right;\"><a class=\"myButton\" style=\"color: aqua;\" href=\"javascript:void(0);\" id=\"btnClose\">X</a></div><table style=\"margin-bottom:32px;\">");
			sb.append("<tr>");
			
			for(int u = 0; u < alTestQuestions.size(); ++u)
			{
				// Starts a new row after every five numbers; 12 questions give rows 1-5, 6-10 and
				// 11-12.
				if(u > 0 && u % 5 == 0)
					sb.append("</tr><tr>");
				sb.append(String.format("<td><a href=\"javascript:void(0)\"><div>%d</div></a></td>", u + 1));
			}
			
			sb.append("</tr>");
			
			sb.append("</table><div class=\"hfoot\" style=\"text-align:center;\"><a class=\"myButton\" style=\"color: yellow;\" href=\"javascript:void\" id=\"btnSubmit\">CLICK TO SUBMIT</a></div></div>");
		}
		
		// Adds messages for the first question's subtopic and the common topic under the
		// questions.
		sb.append(mMsgMan.getMessage(alTestQuestions.get(0).SubTopic) + mMsgMan.getMessage(CMessageManager.COMMONTOPIC));
		sb.append(LOGO);
		
		// Mode 2 is passed for multi-question tests and mode 3 for a single question; the table of
		// contents uses 1.
		String strJavaScriptInject = String.format("javascript:{insertAJAX('%s', %d);}", sb, (bIsMultiQuestion) ? 2 : 3);
		wvMain.loadUrl(strJavaScriptInject);
		if(bIsMultiQuestion)
			Toast.makeText(this, "Your time starts now.", Toast.LENGTH_SHORT).show();
	}
	
}

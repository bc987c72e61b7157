/*
 * Opens the app's one SQLite database of questions and, the first time the database file is
 * created, builds table tblx and loads every line of a bundled asset into it. getInstance hands
 * out a single shared helper built on the application context, and SQLiteOpenHelper calls onCreate
 * only when it opens a database that does not exist yet. The schema version is fixed at 1, so
 * onUpgrade is never reached.
 */
package in.gartatix.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// The question bank: table tblx, filled from the tab separated file questions.tsv in the assets
// (topic, subtopic, qtext, atext, btext, ctext, dtext, soltext, ans) when the database is first created.
public class Repository extends SQLiteOpenHelper
{
	private static final String DBNAME = "questions.db";
	private static final String DATAFILE = "questions.tsv";
	private static Repository mInstance = null;
	private Context mctx;

	/**
	 * Synchronized so that two threads asking at the same time cannot build two helpers, and built
	 * on the application context so the shared instance holds no Activity.
	 */
	public static synchronized Repository getInstance(Context ctx)
	{
		if(mInstance == null)
			mInstance = new Repository(ctx.getApplicationContext());
		return mInstance;
	}

	private Repository(Context ctx)
	{
		super(ctx, DBNAME, null, 1);
		mctx = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// qid is left out of the insert below, so as an INTEGER PRIMARY KEY SQLite assigns it;
		// views starts at 0 for every loaded question.
		db.execSQL("CREATE TABLE tblx (qid INTEGER PRIMARY KEY, topic TEXT, subtopic TEXT, qtext TEXT, atext TEXT, btext TEXT, ctext TEXT, dtext TEXT, soltext TEXT, ans TEXT, views INTEGER DEFAULT 0)");
		try
		{
			BufferedReader buffrdr = new BufferedReader(new InputStreamReader(mctx.getAssets().open(DATAFILE), "UTF-8"));
			String str;
			while((str = buffrdr.readLine()) != null)
				db.execSQL("INSERT INTO tblx (topic, subtopic, qtext, atext, btext, ctext, dtext, soltext, ans) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", str.split("\t"));
			buffrdr.close();
		}
		catch(IOException e)
		{
			// Rethrowing makes onCreate fail, and SQLiteOpenHelper then rolls back its transaction
			// and leaves the version unset, so the next open runs onCreate again.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}

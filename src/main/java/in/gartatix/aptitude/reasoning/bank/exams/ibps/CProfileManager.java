/*
 * Persists a reader's zoom level, scroll position, two message strings and a last-update number in
 * the app-private preferences file "readbook", with each Read/Set pair sharing one key constant.
 */
package in.gartatix.aptitude.reasoning.bank.exams.ibps;

import android.content.Context;
import android.content.SharedPreferences;

public class CProfileManager 
{
	private static final String PREFNAME = "readbook";
	private SharedPreferences m_sp;
	private final String ZOOMLEVEL = "ZoomLevel";
	private final String SCROLLPOS = "ScrollPos";
	private final String MESSAGE = "CustomMessage";
	private final String COMMONMESSAGE = "CustomCommonMessage";
	private final String LASTMESSUPDATE = "LastMessageUpdate";
	
	public CProfileManager(Context ctx)
	{
		m_sp = ctx.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
	}
	
	public float ReadZoomLevel()
	{
		// Yields -1.0f until SetZoomLevel has run once, a value callers can test as no stored
		// zoom.
		return m_sp.getFloat(ZOOMLEVEL, -1.0f);
	}

	public void SetZoomLevel(float val)
	{
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following Read sees the new value without waiting for the write.
		m_sp.edit().putFloat(ZOOMLEVEL, val).apply();
	}
	
	public int ReadLastScrollPos()
	{
		return m_sp.getInt(SCROLLPOS, 0);
	}

	public void SetLastScrollPos(int val)
	{
		m_sp.edit().putInt(SCROLLPOS, val).apply();
	}
	
	public String ReadMessage()
	{
		return m_sp.getString(MESSAGE, "");
	}

	public void SetMessage(String val)
	{
		m_sp.edit().putString(MESSAGE, val).apply();
	}
	public String ReadCommonMessage()
	{
		return m_sp.getString(COMMONMESSAGE, "");
	}
	
	public void SetCommonMessage(String val)
	{
		m_sp.edit().putString(COMMONMESSAGE, val).apply();
	}
	
	public long ReadMessageUpdate()
	{
		return m_sp.getLong(LASTMESSUPDATE, 0);
	}
	
	public void SetMessageUpdate(long val)
	{
		m_sp.edit().putLong(LASTMESSUPDATE, val).apply();
	}
	
}

/*
 * Keeps topic-keyed messages, loaded at construction from an app-private file and refreshed from a
 * web address on demand. The JSON is an object whose "data" array holds entries with a topic under
 * "t" and text under "h", and getMessage scans that array. getMessagesFromWebsite starts a
 * background download; a result that parses replaces the array, is written to the file and
 * triggers the InformSuccess callback. The common topic's text is cached and cleared after each
 * successful refresh.
 */
package in.gartatix.utility;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMessageManager 
{
    public final static String COMMONTOPIC = "_";

    final String JSONFILENAME = "messages.json";
    Context mctx;
	String mCommonMessage = "";
    JSONArray mAllMessages = null;
    InformSuccess mis;

    public interface InformSuccess 
    {
        public void downloadDone();
    }
    
	public String getMessage(String topic)
    {
        if( topic.equals(COMMONTOPIC) && mCommonMessage.isEmpty() == false )
        {
            return mCommonMessage;
        }

        if( mAllMessages != null )
        {
            // a message json is present
            int numItems = mAllMessages.length();
            for( int i = 0; i < numItems; i++ )
            {
                try
                {
                    JSONObject obj = mAllMessages.getJSONObject(i);
                    String currTopic = obj.getString("t");
                    if (currTopic.equals(topic) == true)
                    {
                        // Only the common topic is cached, so other topics are found by a fresh
                        // linear scan on each call.
                        if (topic.equals(COMMONTOPIC) == true)
                        {
                            mCommonMessage = obj.getString("h");
                            return mCommonMessage;
                        }

                        return obj.getString("h");
                    }
                } catch (Exception e) {
                    // An entry missing "t" or "h" ends the search with an empty string rather than
                    // going on to the later entries.
                    return "";
                }
            }
            return "";
        }
		return "";
	}

    public CMessageManager(Context ctx, InformSuccess is)
    {
        mctx = ctx;
        mis = is;
        // getFileStreamPath points at the same private file that saveMessages writes, so the last
        // downloaded messages are available after a restart.
        File f = mctx.getFileStreamPath(JSONFILENAME);
        if( f.exists() )
        {
            FileInputStream fis = null;
            String strJSON = "";
            try
            {
                fis = ctx.openFileInput(JSONFILENAME);
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];    // define what you think the most number of bytes to read is
                int read;          // remember how many bytes you actually read
                while ( (read = fis.read(buffer)) != -1 )
                {
                    byteStream.write(buffer, 0, read);
                }
                strJSON = byteStream.toString();
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            getJSONArray(strJSON);
        }
    }

    private boolean getJSONArray(String strJSON)
    {
        try
        {
            JSONObject json = new JSONObject(strJSON);
            // mAllMessages is assigned only after both parsing steps succeed, so invalid input
            // leaves any earlier array in place and returns false.
            mAllMessages = json.getJSONArray("data");
            return true;
        }
        catch (Exception e) { return false; }
    }

    private synchronized void saveMessages(String jsonMessages)
    {
        FileOutputStream fos = null;
        try
        {
            // MODE_PRIVATE truncates the file, so each save replaces the whole previous content;
            // write errors are dropped, leaving the in-memory array newer than the file.
            fos = mctx.openFileOutput(JSONFILENAME, Context.MODE_PRIVATE);
            fos.write(jsonMessages.getBytes());
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public void getMessagesFromWebsite()
    {
        // The address can be overridden by the messages.url system property; the task runs
        // asynchronously and this call returns at once.
        new DownloadWebpageTask().execute(System.getProperty("messages.url", "https://messages.example/message/jsonMessages.txt"));
    }

    private class DownloadWebpageTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... urls)
        {
            // urls comes from the execute() call: urls[0] is the url.
            String ret = "";
            try
            {
                ret = downloadUrl(urls[0]);
            }
            catch (IOException e)
            {
            }
            // A failed download yields an empty string rather than null, so onPostExecute can call
            // trim without a null check.
            return ret;
        }

        @Override
        protected void onPostExecute(String result)
        {
            String res = result.trim();
            // Runs on the UI thread. Parsing comes before saving so only text that yields a "data"
            // array reaches the file, and the cache is cleared before the listener is told so its
            // next common lookup reads the new array.
            if (res.isEmpty() == false && getJSONArray( res ))
            {
                saveMessages(res);
				mCommonMessage = "";
                mis.downloadDone();
            }
        }
    }

    private String downloadUrl(String myurl) throws IOException
    {
        InputStream is = null;

        try
        {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 15 s and each read may wait up to 10 s; exceeding either
            // raises an IOException that doInBackground drops.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            is = conn.getInputStream();

            // Convert the InputStream into a string
            Reader reader = new InputStreamReader(is, "UTF-8");
            char[] buffer = new char[1024];

            int numRead;
            StringBuilder sb = new StringBuilder();
            // Loops until read returns -1 at end of stream, appending only the numRead chars
            // actually filled.
            while ((numRead = reader.read(buffer, 0, buffer.length)) > 0)
            {
                sb.append(buffer, 0, numRead);
            }
            reader.close();
            return sb.toString();

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally
        {
            if (is != null)
            {
                is.close();
            }
        }
    }
}

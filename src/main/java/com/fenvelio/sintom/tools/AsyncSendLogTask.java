/*
 * Uploads finished log files. doInBackground takes a token and zips every .log file in the log
 * folder except the active log. It sends each zip to the log service, then deletes both the log
 * and its zip once the service answers with the OK status. A log that fails to zip is skipped, and
 * a log whose upload fails or returns another status stays on disk for a later run. The result is
 * always 1, and the pre, progress and post hooks add no behaviour.
 */
package com.fenvelio.sintom.tools;

import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendLogTask extends AsyncTaskExecutorService<String, Integer, Integer>
{
    private static String TAG = "SendLogTask";

    @Override
    protected Integer doInBackground(String token)
    {
        File[] logfiles = getLogFiles(Log.getLogPath(), Log.logFileName());
        if(logfiles != null)
        {
            for (File file : logfiles)
            {
                // With token abc and file app-1.log, the archive is named abc-app-1.log.zip and is
                // written in the log folder next to the logs.
                String logname = token + "-" + file.getName() +  ".zip";

                try
                {
                    zip(file.getPath(), Log.getLogPath() + "/" + logname);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "error zipping log", e);
                    continue;
                }

                DataLoader dl = new DataLoader();
                JSONObject result = dl.sendStream("https://staging.service.vendor.example/android/sendlog/", Log.getLogPath() + "/" + logname, logname);

                if(result != null)
                {
                    try
                    {
                        // A missing or non-integer status field throws JSONException, which is
                        // logged and leaves both files in place.
                        if (result.getInt("status") == Repository.STATUS_OK)
                        {
                            // Remove the file
                            file.delete();
                            new File(Log.getLogPath() + "/" + logname).delete();
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.e(TAG, "Send log error",  e);
                    }
                }
            }
        }
        return 1;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer value){}

    @Override
    protected void onPostExecute(Integer result)
    {

    }

    /**
     * Returns null when the path is not a directory or cannot be listed, and doInBackground then
     * sends nothing.
     */
    private File[] getLogFiles(String path, final String name)
    {
        File[] files = null;
        File f = new File(path);

        FilenameFilter filter = (dir, fileName) -> {
            String lowercaseName = fileName.toLowerCase();
            // The extension test ignores case but the exclusion of the active log name is
            // case-sensitive; if the active name is app.log, a file named APP.LOG is still
            // included.
            if (lowercaseName.endsWith(".log") && !fileName.equals(name))
            {
                return true;
            }
            else
                return false;
        };

        files = f.listFiles(filter);

        return files;
    }

    /**
     * Create a zip file of the logs
     *
     * @param sourcePath source path where the log is located
     * @param targetPath target path where the zip file will be stored
     * @throws IOException
     */
    public static void zip(String sourcePath, String targetPath) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetPath)));

        try
        {
            byte[] data = new byte[2048];
            FileInputStream fi = new FileInputStream(sourcePath);
            BufferedInputStream origin = new BufferedInputStream(fi, 2048);
            try
            {
                // The single entry is named after the text following the last slash; for example,
                // /logs/app.log becomes app.log.
                ZipEntry entry = new ZipEntry(sourcePath.substring(sourcePath.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1)
                {
                    out.write(data, 0, count);
                }
            }
            finally
            {
                // The inner finally closes the input before the outer one closes the zip stream,
                // and closing the zip stream writes the archive's central directory.
                origin.close();
            }
        }
        finally
        {
            out.close();
        }
    }

}

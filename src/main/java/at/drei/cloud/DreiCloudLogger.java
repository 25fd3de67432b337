/*
 * Starts a background logcat process that writes logcat output to size-rotated files in the app's
 * external files directory, and writes a device and build summary to the log. startLogging asks
 * the media scanner to index the target file before launching logcat. logDetails only logs and
 * does not depend on startLogging.
 */
package at.drei.cloud;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DreiCloudLogger
{
    // Members
    private Context mContext;

    public DreiCloudLogger(Context context)
    {
        mContext = context;
    }

    public void startLogging()
    {
        try
        {
            File logDir = mContext.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, and then no
            // logging starts.
            if (logDir == null)
            {
                return;
            }
			logDir.mkdirs();

			// The name carries day, month, year, hour and minute, so two starts within the same
			// minute target the same file.
			File logFile = new File(logDir, "pelladex_log_" + getDate() + ".log");
			updateMediaContentProvider(logFile);

			// -f writes to that file, -r rotates it after 10000 KB, -n keeps up to 50 rotated
			// files, and -v time prefixes each line with its timestamp.
			String command1 = "logcat -f " + logFile.getAbsolutePath() + " -r 10000 -n 50 -v time";
			// exec returns at once without waiting, and the returned process handle is not kept.
			Runtime.getRuntime().exec(command1);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void logDetails()
	{
		Log.i("AppStart", "\n######\n" +
				"AppVersion: " + "5.12.2" + "\n"+
				"CodeVersion: "+ 100003221 + "\n"+
				"BuildFlavour: "+ "branded" + "\n"+
				"AndroidVersion: " + Build.VERSION.SDK_INT + "\n" +
				"Manufacturer: " + Build.MANUFACTURER + "\n" +
				"Model: " + Build.MODEL + "\n" +
				"######\n");
	}

	private String getDate()
	{
		long millis = System.currentTimeMillis();
		return new SimpleDateFormat("dd_MM_yyyy_HH-mm", Locale.getDefault()).format(new Date(millis));
	}

	private void updateMediaContentProvider(File file)
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		mContext.sendBroadcast(intent);
	}
}

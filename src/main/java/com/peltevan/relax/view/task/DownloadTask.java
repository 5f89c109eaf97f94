package com.peltevan.relax.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.peltevan.relax.view.util.PrefsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Reads the about setting from the config server, one line ("1" on, "0" off), and stores it, so
 * that the next start shows or hides the about button by it. The server's address is the system
 * property relax.config.url.
 */
public class DownloadTask extends AsyncTask<Void, Void, Void> {

	private Context context;

	public DownloadTask(Context context) {
		// The application context, so the task keeps no activity alive while it waits on the
		// network.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			URL url = new URL(System.getProperty("relax.config.url",
					"http://about.example/relax/about.txt"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					url.openStream(), "UTF-8"));
			try {
				// An empty reply (readLine gives null) or a non-number throws and is caught below,
				// leaving the stored setting as it was.
				int about = Integer.parseInt(reader.readLine().trim());
				PrefsUtil.putInt(context, PrefsUtil.ABOUT_KEY, about);
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

package tools;

import android.content.Context;
import android.os.AsyncTask;

import interfaces.ICommandDoneCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream off the UI thread, closes both ends, then calls back on the UI thread. The
 * callback runs after a failed copy too, with whatever was written.
 */
public class StreamCopier extends AsyncTask<String, Void, Void> {
	private InputStream in;
	private OutputStream out;
	private ICommandDoneCallback callback;

	public StreamCopier(Context context, InputStream in, OutputStream out,
			ICommandDoneCallback callback) {
		this.in = in;
		this.out = out;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
				out.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onCommandDone();
	}
}

/*
 * Removes the given paths on a background thread and gives the callback one combined success flag.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Told on the UI thread when the deletion is over.
	 */
	public interface DeleteCallback {
		void onDeleteResult(boolean successful);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			File f = new File(path);
			// A path counts as done if delete succeeds or the file is already absent. One real
			// failure makes the whole result false, and an empty path list gives true.
			deleted &= f.delete() || !f.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}

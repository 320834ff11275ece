/*
 * Deletes a list of files on the AsyncTask background thread and reports one combined result on
 * the main thread.
 */
package com.elravia.super_musc_hazina80;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread: execute(path, ...) deletes each path and tells the listener,
 * on the main thread, whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result is true.
		boolean success = true;
		for (String path : paths) {
			// &= goes on after a failure; e.g. three paths with the second missing delete the
			// other two and report false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleteResult(success);
		}
	}
}

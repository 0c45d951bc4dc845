package com.selnoren.scanner.task;

import android.os.AsyncTask;

/**
 * AsyncTask-shaped base for the project's background jobs. It runs every task on the shared thread
 * pool, not on AsyncTask's serial queue, so the many small image loads of a list (one task per row)
 * don't wait behind a long import. The hooks keep AsyncTask's meaning and threads.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

	private final Worker mWorker = new Worker();

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	protected final void publishProgress(Progress... values) {
		mWorker.progress(values);
	}

	/**
	 * Starts the task on the thread pool; must be called on the main thread, once.
	 */
	public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
		mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return mWorker.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mWorker.isCancelled();
	}

	private class Worker extends AsyncTask<Params, Progress, Result> {

		void progress(Progress[] values) {
			publishProgress(values);
		}

		@Override
		protected void onPreExecute() {
			BaseAsyncTask.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return BaseAsyncTask.this.doInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Progress... values) {
			BaseAsyncTask.this.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Result result) {
			BaseAsyncTask.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			BaseAsyncTask.this.onCancelled();
		}
	}
}

/*
 * Runs a task in the manner of Android's AsyncTask. execute marks it RUNNING, posts onPreExecute
 * to the main thread, and runs doInBackground on a private single-thread executor. It then posts
 * either onPostExecute or onCancelled back to the main thread. publishProgress and cancel post
 * through the same main-looper handler, so every callback runs on the UI thread. The volatile
 * cancelled, cancelledPosted and status fields are shared between the caller, the worker and the
 * main thread.
 */
package com.fenvelio.sintom.lib.asyncTaskExecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED;
	}

	private Handler handler;
	private volatile Boolean cancelled = false;
	private volatile boolean cancelledPosted = false;
	/**
	 * Worker threads are daemons, so a pending background task does not keep the process alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	private volatile Status status;

	protected AsyncTaskExecutorService() {
		this.status = Status.PENDING;
	}

	public ExecutorService getExecutor() {
		return this.executor;
	}

	public Handler getHandler() {
		// Created lazily and bound to the main looper, so posted callbacks run on the UI thread
		// whichever thread makes the call.
		if (this.handler == null) {
			synchronized (AsyncTaskExecutorService.class) {
				this.handler = new Handler(Looper.getMainLooper());
			}
		}

		return this.handler;
	}

	public void publishProgress(Progress progress) {
		getHandler().post(() -> onProgressUpdate(progress));
	}

	public void execute() {
		execute(null);
	}

	public void execute(Params param) {
		this.status = Status.RUNNING;

		getHandler().post(() -> {
			onPreExecute();

			// The work is submitted from inside the main-thread runnable, so doInBackground starts
			// only after onPreExecute has returned.
			executor.execute(() -> {
				final Result result = doInBackground(param);

				getHandler().post(() -> {
					if (!cancelled) {
						onPostExecute(result);
					} else if (!cancelledPosted) {
						onCancelled();
					}
				});

				// Set on the worker right after posting, so status can read FINISHED before
				// onPostExecute has run on the main thread.
				this.status = Status.FINISHED;
			});
		});
	}

	public void shutDown() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public boolean isCancelled() {
		return executor == null || executor.isTerminated() || executor.isShutdown() || cancelled;
	}

	/**
	 * Always returns true. onCancelled is posted only while status is not FINISHED; a cancel after
	 * that, before the result is delivered, gets onCancelled in place of onPostExecute. The worker
	 * is stopped only when interrupt is set.
	 */
	public boolean cancel(boolean interrupt) {
		cancelled = true;

		if (this.status != Status.FINISHED) {
			cancelledPosted = true;
			getHandler().post(this::onCancelled);
			if (interrupt) {
				shutDown();
			}
		}

		return true;
	}

	public Status getStatus() {
		return this.status;
	}

	protected abstract Result doInBackground(Params param);

	protected void onPreExecute() {
	}

	protected void onProgressUpdate(Progress progress) {
	}

	protected void onCancelled() {
	}

	protected abstract void onPostExecute(Result result);

}

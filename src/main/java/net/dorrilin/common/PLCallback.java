/*
 * Takes a finished background task's result through onPostExecute.
 */
package net.dorrilin.common;

/**
 * What a background task hands its result to when it is done.
 */
public abstract class PLCallback<Result, Progress> {
	public abstract void onPostExecute(Result result);
}

package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's DialogError (which can't be had here), keeping only the
 * members this app calls. The stand-in sign-in never fails, so nothing raises it.
 */
public class DialogError extends Throwable {
}

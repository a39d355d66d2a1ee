package com.facebook.android;

/**
 * Stand-in for Facebook's SDK error of the sign-in dialog; the sign-in stand-in shows no dialog.
 */
public class DialogError extends Throwable {
}

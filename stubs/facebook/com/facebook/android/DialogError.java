/*
 * Stand-in for the Facebook SDK's DialogError (stubs/, not Facebook's code): the sign-in dialog's
 * error, which the stand-in's sign-in never raises.
 */
package com.facebook.android;

/**
 * The SDK's DialogError also carries an error code and failing URL.
 */
public class DialogError extends Throwable {
}

/*
 * Stand-in for the Facebook SDK's FacebookError (stubs/, not Facebook's code): the error that a
 * request or a sign-in answers.
 */
package com.facebook.android;

/**
 * The SDK's FacebookError also carries an error type and code.
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}

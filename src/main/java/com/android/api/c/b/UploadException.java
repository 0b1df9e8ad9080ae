/*
 * Raised by HttpTask.connect when no network is available; upload reports it through onError.
 */
package com.android.api.c.b;

public class UploadException extends Exception {

}

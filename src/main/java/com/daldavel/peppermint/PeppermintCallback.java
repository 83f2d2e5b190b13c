/*
 * Single-method callback that Peppermint posts to the main looper, once per request or closed
 * dialog.
 */
package com.daldavel.peppermint;

import org.json.JSONObject;

/**
 * Receives one Peppermint reply on the UI thread: the JSON carries "type" (the api sent) and
 * "error_code" (0 for success).
 */
public interface PeppermintCallback {
	void run(JSONObject json);
}

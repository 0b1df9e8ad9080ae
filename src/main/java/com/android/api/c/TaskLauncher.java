/*
 * Builds POST requests and runs each HttpTask on its own new thread, named by the task's label.
 */
package com.android.api.c;

import com.android.api.c.a.HttpTask;

public class TaskLauncher {
	public HttpRequest createRequest(String url, byte[] content) {
		HttpRequest request = new HttpRequest(url, content);
		return request;
	}

	public void start2(HttpTask task) {
		Thread t = new Thread(task, task.getLabel());
		t.start();
	}

}

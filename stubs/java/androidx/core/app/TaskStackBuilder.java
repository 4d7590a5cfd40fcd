/*
 * Stand-in for androidx.core.app.TaskStackBuilder (AndroidX Core), not AndroidX's code: only the
 * members the app calls, handed on to the platform's android.app.TaskStackBuilder.
 */
package androidx.core.app;

import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
	private final android.app.TaskStackBuilder stack;

	private TaskStackBuilder(android.app.TaskStackBuilder stack) {
		this.stack = stack;
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		stack.addNextIntent(nextIntent);
		return this;
	}
}

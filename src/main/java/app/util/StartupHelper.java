/*
 * Exposes a prepare(Context) entry point whose body is empty, so calling it has no effect.
 */
package app.util;

import android.content.Context;

public abstract class StartupHelper {

	public static void prepare(Context context) {
	}

}

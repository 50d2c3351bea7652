package com.mellavan.accent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.parse.ParseTestHelper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The application the tests start: it keeps Parse offline, so that its events stay queued on disk,
 * and grants the permissions that Parse needs, then starts the app as it is. Also the waits the tests share.
 */
public class TestDefaultApplication extends DefaultApplication {
	@Override
	public void onCreate() {
		ParseTestHelper.destroy();
		shadowOf((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		super.onCreate();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for the Parse command queued on disk for the given path, such as "events/load". */
	public static JSONObject awaitQueuedEvent(final String httpPath) throws Exception {
		final JSONObject[] found = new JSONObject[1];
		final File cache = new File(RuntimeEnvironment.getApplication().getDir("Parse", 0), "CommandCache");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				final File[] files = cache.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					final JSONObject command = new JSONObject(
							new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8));
					if (httpPath.equals(command.getString("httpPath"))) {
						found[0] = command;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}
}

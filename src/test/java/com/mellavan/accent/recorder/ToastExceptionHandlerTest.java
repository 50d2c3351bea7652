/*
 * Checks that ToastExceptionHandler shows the exception's message as a long toast.
 */
package com.mellavan.accent.recorder;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ToastExceptionHandlerTest {
	@Test
	public void showsTheMessageAsALongToast() {
		new ToastExceptionHandler(RuntimeEnvironment.getApplication()).handleException(new IOException("disk gone"));
		assertEquals("disk gone", ShadowToast.getTextOfLatestToast());
		// The duration must be Toast.LENGTH_LONG, not the short default.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}

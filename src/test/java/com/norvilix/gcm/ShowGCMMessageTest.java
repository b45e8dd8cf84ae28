/*
 * Checks the push message screen. pressButton opens ShowGCMMessage with the message and flag as
 * extras, as GCMService's intent carries them. It then presses the dialog's OK button and requires
 * the screen to finish. The test checks that the game is started only when flag is false.
 */
package com.norvilix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowGCMMessageTest {
	/** Opens the screen as GCMService does, checks the message and presses its button. */
	private ShowGCMMessage pressButton(boolean flag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowGCMMessage.class)
				.putExtra("alert", "New stage!").putExtra("flag", flag);
		ShowGCMMessage screen = Robolectric.buildActivity(ShowGCMMessage.class, intent).setup().get();
		// setup runs onCreate, which shows the dialog, so the latest dialog is the one this screen
		// opened.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("New stage!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's queued work run before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void buttonOpensGameOnlyWhenItWasNotRunning() {
		Intent game = shadowOf(pressButton(false)).getNextStartedActivity();
		assertEquals(CoronaActivity.class.getName(), game.getComponent().getClassName());

		assertNull(shadowOf(pressButton(true)).getNextStartedActivity());
	}
}

/*
 * Robolectric tests of the launcher activity ZalleDex and the Tutorial activity, driven through
 * the Host helpers. The launcher test saves three settings, launches, waits for "FillData" to
 * populate the fields, then checks them. The tutorial tests walk the steps by tapping the image,
 * answering the step-3 dialog and submitting the text field, advancing Host time after each action
 * so the next step text appears. They then check the saved prefs and the activity the tutorial
 * hands over to.
 */
package com.zalledex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZalleDexTest {

	/**
	 * Casts the view with this id to TextView and returns its text, so a missing id or a non-text
	 * view fails the test with an exception.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherShowsTheSavedSettings() {
		Host.savePrefs("ipaddr", "OFFICE-PC", "username", "anna", "password", "secret");
		final ZalleDex z = Host.launch();
		// Waits until the address field is non-empty, because reading right after launch could see
		// the fields still blank.
		Host.waitUntil("FillData", () -> text(z.ipaddr, R.id.ipaddress).length() > 0);
		View root = z.getWindow().getDecorView();
		assertEquals("OFFICE-PC", text(root, R.id.ipaddress));
		assertEquals("anna", text(root, R.id.username));
		assertEquals("secret", text(root, R.id.password));
		assertEquals(View.GONE, root.findViewById(R.id.err).getVisibility());
	}

	/** Steps 1-2 by image taps, step 3's dialog, an empty step 4, then the three fields. */
	@Test
	public void tutorialSavesWhatItAsksFor() {
		ZalleDex z = Host.launch();
		z.findViewById(R.id.tutorialBtn).performClick();
		Tutorial t = (Tutorial) Host.follow(z, Tutorial.class);
		ImageView img = t.findViewById(R.id.imageView1);
		assertTrue(text(t.getWindow().getDecorView(), R.id.title).startsWith("Step 1:"));

		tapImage(img, "Step 2:", t);
		tapImage(img, "Step 3:", t);
		// The positive button continues to step 4, unlike the neutral button in the next test,
		// which finishes the tutorial.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Host.passTime(2100);
		assertTrue(t.txt.getText().toString().startsWith("Step 4:"));
		assertEquals(View.VISIBLE, t.findViewById(R.id.textField).getVisibility());

		t.findViewById(R.id.done).performClick();
		Host.passTime(2100);
		assertTrue("an empty field keeps the step", t.txt.getText().toString().startsWith("Step 4:"));

		done(t, "OFFICE-PC");
		assertTrue(t.txt.getText().toString().startsWith("Step 5:"));
		tapImage(img, "Step 6:", t);
		tapImage(img, "Step 7:", t);
		tapImage(img, "Step 8:", t);
		done(t, "anna");
		done(t, "secret");

		assertEquals("OFFICE-PC", Host.pref("ipaddr"));
		assertEquals("anna", Host.pref("username"));
		assertEquals("secret", Host.pref("password"));
		assertTrue(t.isFinishing());
		// The finished tutorial starts ZalleDex, which must reload the values just saved.
		final ZalleDex again = (ZalleDex) Host.follow(t, ZalleDex.class);
		Host.waitUntil("FillData", () -> again.password.getText().length() > 0);
		assertEquals("OFFICE-PC", again.ipaddr.getText().toString());
	}

	@Test
	public void tutorialStepThreeWithAPasswordOpensTheLogOn() {
		Tutorial t = (Tutorial) Host.start(new android.content.Intent(Host.app(), Tutorial.class));
		ImageView img = t.findViewById(R.id.imageView1);
		tapImage(img, "Step 2:", t);
		tapImage(img, "Step 3:", t);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		// Zero time is passed only to run pending work before checking that the tutorial finishes.
		Host.passTime(0);
		assertTrue(t.isFinishing());
		Host.follow(t, ZalleDex.class);
	}

	/**
	 * Each tap must move the title to the given step prefix, for example from "Step 1:" to "Step
	 * 2:".
	 */
	private static void tapImage(ImageView img, String step, Tutorial t) {
		assertTrue("the image takes taps", img.isClickable());
		img.performClick();
		Host.passTime(2100);
		assertTrue(t.txt.getText().toString().startsWith(step));
	}

	/**
	 * Types the value and presses done without asserting; callers check the resulting step or
	 * prefs.
	 */
	private static void done(Tutorial t, String value) {
		((EditText) t.findViewById(R.id.editText1)).setText(value);
		t.findViewById(R.id.done).performClick();
		Host.passTime(2100);
	}
}

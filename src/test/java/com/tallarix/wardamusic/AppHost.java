package com.tallarix.wardamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start under Robolectric, its host: launches the screen as its launcher icon does,
 * runs the steps of the "steps" property, and writes a PNG of the screen after each "shot" step
 * and at the end. Not part of the test run; README gives the command.
 *
 * Steps, separated by ";": "tap ROW", "click ID", "menu ID", "context ROW GROUP", "wait MS",
 * "allow" or "deny" (the last permission request), "shot NAME" (screen.png when NAME is left
 * out). IDs are the names of R.id.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audio558958 activity = host.launch();
		for (String step : System.getProperty("steps", "").split(";")) {
			String[] words = step.trim().split("\\s+");
			switch (words[0]) {
				case "tap":
					host.tap(Integer.parseInt(words[1]));
					break;
				case "click":
					host.click(id(activity, words[1]));
					break;
				case "menu":
					host.menu(id(activity, words[1]));
					break;
				case "context":
					host.context(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
					break;
				case "wait":
					host.waitFor(Long.parseLong(words[1]));
					break;
				case "shot":
					shot(activity, (words.length > 1) ? words[1] : "screen.png");
					break;
				case "allow":
				case "deny":
					// Answers the screen's last permission request, as the system's dialog does.
					ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
					int[] results = new int[request.requestedPermissions.length];
					Arrays.fill(results, "allow".equals(words[0]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
					if ("allow".equals(words[0])) {
						shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
					}
					activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
					host.settle();
					break;
				default:
					break;
			}
		}
		shot(activity, "screen.png");
		// What the device shows besides the screen: the last toast, other apps started, its sounds.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("Started: " + intent + " " + intent.getExtras());
		}
		for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
			System.out.println("Default sound " + type + ": " + RingtoneManager.getActualDefaultRingtoneUri(activity, type));
		}
	}

	private static int id(Audio558958 activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/**
	 * Draws the screen, and the dialog in front of it when one shows, into target/NAME.
	 */
	private static void shot(Audio558958 activity, String name) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", name).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
	}

}

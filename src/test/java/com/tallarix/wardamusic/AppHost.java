package com.tallarix.wardamusic;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: launches the screen as its launcher icon does,
 * runs the steps of the "steps" property, and writes a PNG of the screen after each "shot" step
 * and at the end. Not part of the test run; README gives the command.
 *
 * Steps, separated by ";": "tap ROW", "click ID", "menu ID", "context ROW GROUP", "wait MS",
 * "shot NAME". IDs are the names of R.id.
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
					shot(activity, words[1]);
					break;
				default:
					break;
			}
		}
		shot(activity, "screen.png");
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

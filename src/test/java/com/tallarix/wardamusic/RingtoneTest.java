/*
 * Checks setting a bundled track as the ringtone, notification or alarm sound from a row's context
 * menu, including the permission steps that come first. Items 1, 2 and 3 of the context menu
 * select ringtone, notification and alarm, as assertSet confirms for each type. Success is seen in
 * two places: RINGTONE_SET broadcasts collected in heard, and the default sound URI that
 * RingtoneManager reports. Refusals show up as toasts with no broadcast.
 */
package com.tallarix.wardamusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * The broadcast action sent once a sound has been set.
	 */
	private static final String SET = "com.example.wardamusic.SetRingtoneService.RINGTONE_SET";

	private Host host;
	private Audio558958 activity;
	private List<Intent> heard;

	@Before
	public void launch() throws Exception {
		this.host = new Host();
		this.activity = this.host.launch();
		// Both success and error broadcasts are collected, so an empty list means neither was
		// sent.
		this.heard = this.host.listen(SET, "com.example.wardamusic.SetRingtoneService.ERROR");
	}

	private void allowWritingSettings(boolean allowed) {
		// Sets the WRITE_SETTINGS app-op for this uid and package, either allowed or errored,
		// which is the permission the settings step checks.
		shadowOf(this.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			android.os.Process.myUid(), this.activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * The copy in the type's folder holds the track's bytes, and the type's default sound is the
	 * media store entry made for it.
	 */
	private void assertSet(int type, String folder) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.activity, type);
		// The default URI points at a media store row, and its DATA column holds the path of the
		// copied file.
		try (Cursor row = this.activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			row.moveToFirst();
			File copy = new File(row.getString(0));
			assertEquals(folder, copy.getParentFile().getName());
			assertTrue(copy.getName().startsWith("morning"));
			assertArrayEquals(this.activity.getAssets().open("audio/morning.ogg").readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		// The last broadcast heard must be a success, not an error.
		assertEquals(SET, this.heard.get(this.heard.size() - 1).getAction());
	}

	@Test
	public void eachKindOfSoundIsSetFromABundledTrack() throws Exception {
		// Storage permission is granted up front, so each context pick can go straight through.
		shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.host.context(0, 2);
		this.assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		this.host.context(0, 3);
		this.assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		this.host.context(0, 1);
		this.assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
	}

	@Test
	public void aLiveStreamAndMissingStorageAreRefused() {
		shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 4 is the live stream, which is refused with a toast.
		this.host.context(4, 2);
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
		// With external storage removed, the alarm request is refused as well, and neither refusal
		// sends a broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		this.host.context(0, 3);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
		assertEquals(0, this.heard.size());
	}

	@Test
	public void writeSettingsIsAskedForBeforeTheStorageStep() {
		// With write-settings denied, cancelling the explaining dialog must clear
		// pendingRequestCode back to -1.
		this.allowWritingSettings(false);
		this.host.context(0, 2);
		ShadowDialog.getLatestDialog().cancel();
		this.host.settle();
		assertEquals(-1, (int) org.robolectric.util.ReflectionHelpers.getField(this.activity, "pendingRequestCode"));
		this.host.context(0, 2);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		this.host.settle();
		ShadowActivity.IntentForResult request = shadowOf(this.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals(50, request.requestCode);
		this.allowWritingSettings(true);
		// Once the result comes back with writing allowed, storage permission is requested next
		// with code 2. Granting it sets the sound and sends RINGTONE_SET.
		shadowOf(this.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(this.activity).getLastRequestedPermission();
		assertEquals(2, storage.requestCode);
		shadowOf(this.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		this.activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		this.host.settle();
		assertEquals(SET, this.heard.get(0).getAction());
	}

	@Test
	public void aDeniedStorageRequestSetsNothing() {
		this.host.context(0, 3);
		ShadowActivity.PermissionsRequest storage = shadowOf(this.activity).getLastRequestedPermission();
		// Denying the storage request leaves the alarm unset and sends no broadcast.
		this.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		this.host.settle();
		assertEquals(0, this.heard.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_ALARM));
	}

}

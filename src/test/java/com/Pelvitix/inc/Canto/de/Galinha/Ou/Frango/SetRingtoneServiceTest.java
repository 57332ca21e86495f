/*
 * Checks that SetRingtoneService, given an asset-backed AudioItem and a ringtone type, copies the
 * asset into the public notifications directory, inserts it into the media provider and makes the
 * returned URI the default sound. A test provider under the "media" authority records the inserted
 * row and always answers id 7, so the test can match the default URI against it. A missing asset
 * must produce exactly one ERROR broadcast. The service is created and its onHandleIntent is
 * called directly, so all its work and broadcasts finish before setSound returns.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Extra keys and broadcast actions are all this prefix plus a suffix, for example P +
	 * "RINGTONE_SET".
	 */
	private static final String P = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stand-in for the system's MediaStore: keeps the one row inserted and answers its type. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static, so the test can read what the service inserted without a handle on the provider
		 * instance; each insert replaces the previous row.
		 */
		static ContentValues row;

		@Override public boolean onCreate() { return true; }
		/**
		 * The fixed id 7 lets the final assertion prove that the service stored the URI returned
		 * by this insert.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { row = values; return ContentUris.withAppendedId(uri, 7); }
		/**
		 * Answers from the last inserted row, so it only works after an insert.
		 */
		@Override public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Runs the service with the intent a screen's context menu sends; returns its broadcasts. */
	private List<Intent> setSound(String file, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem(file, "Cluck", "", AudioSource.ASSET))
				.putExtra(P + "AUDIO_FOLDER", "Audio331022")
				.putExtra(P + "RINGTONE_TYPE", type);
		// Calling onHandleIntent on the created service runs the work synchronously on the test
		// thread rather than on a worker.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		return shadowOf(app).getBroadcastIntents();
	}

	@Test
	public void anAssetTrackBecomesTheDefaultNotificationSound() {
		// Authority "media" is the one MediaStore URIs use, so the service's insert reaches
		// MediaStoreStandIn; the error test registers no provider.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
		List<Intent> sent = setSound("track1.wav", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(P + "RINGTONE_SET", sent.get(0).getAction());
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
		// 32080 is the expected byte length of the copied track1.wav, so a partial copy fails
		// here.
		assertEquals(32080, copy.length());
		assertEquals(copy.getAbsolutePath(), MediaStoreStandIn.row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(MediaStoreStandIn.row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(7, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
	}

	@Test
	public void aMissingAssetEndsInError() {
		List<Intent> sent = setSound("missing.wav", RingtoneManager.TYPE_ALARM);

		// Exactly one broadcast means no RINGTONE_SET was sent before the error.
		assertEquals(1, sent.size());
		assertEquals(P + "ERROR", sent.get(0).getAction());
	}
}

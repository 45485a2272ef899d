/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type, setAsDefault does the MediaStore work, and the outcome picks both the toast and
 * the broadcast. setAsDefault opens the track first and closes it in its finally; copy closes only
 * the output side. Below API 29 the bytes go to a file in the public Music folder before the entry
 * is made. From 29 on, the entry is found or made first and the bytes are written into it through
 * the resolver.
 */
package com.evvezo.droid.lagu.india;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: enters its file (an asset of
 * the playlist's folder, or the downloaded file) in MediaStore's music, with the flag of that type,
 * copies its bytes there and sets it as the type's default. The screens start it
 * from setAsSound; it tells the user and broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * The class-name prefix keeps these extra keys and broadcast actions apart from other
	 * components' keys.
	 */
	private static final String PREFIX = "com.evvezo.droid.lagu.india.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A request without a type is handled as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		if (item != null) {
			try {
				setAsDefault(item, folder, type);
				set = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Any IOException, and a request with no item, ends here as the failure toast and the
		// ERROR broadcast.
		showToast(set ? messageFor(type) : R.string.unable_to_set_sound);
		// The broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must add that
		// category to match it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
		// Example: a uri with no slash, such as song1.wav, gives lastIndexOf -1, so the whole uri
		// is kept.
		String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		// named after the folder as well: each screen has its own song1.wav
		fileName = AudioService.getAssetPath(folder, fileName).replace('/', '_');
		// Opened before any MediaStore change, so a track that cannot be read fails before any
		// entry or file is made.
		InputStream in = openTrack(item, folder);
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
			// On a new entry, only the flag of the requested type is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			String selection;
			String[] selectionArgs;
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// MediaStore takes no path from API 29: the entry is named, and its bytes go through the resolver.
				String relativePath = Environment.DIRECTORY_MUSIC + "/";
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
				selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
				selectionArgs = new String[] { fileName, relativePath };
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("No music folder: " + dir);
				}
				file = new File(dir, fileName);
				// The file must be written before the entry, which points at it by its DATA path.
				// This uses up in, and a non-null file tells the later copy to skip.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				selection = MediaStore.MediaColumns.DATA + "=?";
				selectionArgs = new String[] { file.getAbsolutePath() };
			}
			ContentResolver resolver = getContentResolver();
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// The same track set again keeps its entry, which adds this type to those it is the default of.
			Uri uri = null;
			// Only the first matching row is used.
			Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
				}
				cursor.close();
			}
			if (uri != null) {
				ContentValues flag = new ContentValues();
				// Example: asking for an alarm on an entry that is already a ringtone sets
				// IS_ALARM and leaves IS_RINGTONE as it was. Any type other than notification or
				// alarm sets IS_RINGTONE, matching messageFor's default.
				flag.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION
						: type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.Media.IS_ALARM
						: MediaStore.Audio.Media.IS_RINGTONE, true);
				resolver.update(uri, flag, null, null);
			} else {
				uri = resolver.insert(contentUri, values);
			}
			if (uri == null) {
				throw new IOException("MediaStore refused " + fileName);
			}
			if (file == null) {
				// From API 29 the bytes go in here, after the entry exists, whether it was just
				// inserted or found.
				copy(in, resolver.openOutputStream(uri));
			}
			// The default now points at the MediaStore entry's content uri, not at a file path.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} finally {
			in.close();
		}
	}

	/** Copies the track's bytes and closes the copy. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until read returns -1. out is closed even if a read or write fails; in is left to
		// the caller.
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** An asset is read from the playlist's folder; a remote track only from its downloaded file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(AudioService.getAssetPath(folder, item.uri));
		}
		// A null path means there is no downloaded file. FileNotFoundException is an IOException,
		// so onHandleIntent reports it as a failure.
		String path = AudioService.getDownloadedPath(item);
		if (path != null) {
			return new FileInputStream(path);
		}
		throw new FileNotFoundException("Not downloaded: " + item.uri);
	}

	private static int messageFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound_set;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound_set;
			default:
				return R.string.ringtone_set;
		}
	}

	/** The toast is shown from the main thread: this runs on the service's worker thread. */
	private void showToast(final int message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because the service stops once its queue is
				// empty, possibly before this runs.
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}

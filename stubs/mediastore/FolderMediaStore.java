/*
 * Stand-in for Android's media store (authority "media"), which Robolectric lacks: lists the
 * files below one folder as the rows of external images, audio and video
 * (content://media/external/{images,audio,video}/media[/id]), by file extension. Columns: _id,
 * _data, title, mime_type, _size, bucket_display_name, artist. An id stays with its file for the
 * provider's life. openFile reads a row's file, so MediaStore.Images.Thumbnails can decode an
 * image. Register it as the host does:
 * ContentProviderController.of(new FolderMediaStore(folder)).create("media");
 * after adding files, notify the collection URI as the media scanner would.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FolderMediaStore extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "_data", "title", "mime_type", "_size",
			"bucket_display_name", "artist" };
	private static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		for (String t : ("jpg:image/jpeg jpeg:image/jpeg png:image/png gif:image/gif bmp:image/bmp "
				+ "mp3:audio/mpeg m4a:audio/mp4 aac:audio/aac wav:audio/x-wav ogg:audio/ogg flac:audio/flac "
				+ "mp4:video/mp4 3gp:video/3gpp mkv:video/x-matroska avi:video/x-msvideo webm:video/webm").split(" ")) {
			TYPES.put(t.substring(0, t.indexOf(':')), t.substring(t.indexOf(':') + 1));
		}
	}

	private final File folder;
	private final Map<String, Long> ids = new HashMap<String, Long>();

	public FolderMediaStore(File folder) {
		this.folder = folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Selection, selection arguments and sort order are ignored here, unlike Android's media
	 * store, which applies them as SQL; rows come in the order the folder walk finds the files.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 3 || !"external".equals(segments.get(0))) {
			return cursor;
		}
		String kind = segments.get(1).equals("images") ? "image/" : segments.get(1) + "/";
		List<File> files = new ArrayList<File>();
		list(folder, files);
		for (File file : files) {
			String mime = mimeType(file);
			Long id = ids.get(file.getPath());
			if (id == null) {
				id = (long) ids.size() + 1;
				ids.put(file.getPath(), id);
			}
			if (mime == null || !mime.startsWith(kind)
					|| (segments.size() > 3 && !segments.get(3).equals(id.toString()))) {
				continue;
			}
			String name = file.getName();
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				String c = columns[i];
				row[i] = c.equals("_id") ? id : c.equals("_data") ? file.getAbsolutePath()
						: c.equals("title") ? name.substring(0, name.lastIndexOf('.'))
						: c.equals("mime_type") ? mime : c.equals("_size") ? file.length()
						: c.equals("bucket_display_name") ? file.getParentFile().getName()
						: c.equals("artist") ? "<unknown>" : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	private void list(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory()) {
					list(child, files);
				} else {
					files.add(child);
				}
			}
		}
	}

	private static String mimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	private File file(Uri uri) throws FileNotFoundException {
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (uri.getPathSegments().size() > 3 && cursor.moveToFirst()) {
				return new File(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public String getType(Uri uri) {
		try {
			return mimeType(file(uri));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/**
	 * The file opens read-only whatever the mode asks, unlike Android's media store, which also
	 * opens its files for writing.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Insert, delete and update change nothing in this stub, unlike Android's media store, which
	 * adds, removes and edits its rows.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

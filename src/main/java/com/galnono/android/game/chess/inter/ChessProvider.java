/*
 * Read-only content provider for files under ChessActivity.SAVE_DIR_PATH, addressed by URIs that
 * buildUri creates. resolvePath maps a URI back to a file path and rejects null, foreign-prefix,
 * empty or parent-climbing names. query returns one metadata row for an existing regular file, and
 * openFile opens it read-only. insert, delete and update change nothing, and getType always
 * reports application/fic.
 */
package com.galnono.android.game.chess.inter;

import core.UiUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class ChessProvider extends ContentProvider{

public final String resolvePath(Uri uri){
if (uri == null)
return null;
final String uriString = uri.toString();
if (!uriString.startsWith(ChessProvider.buildUri("")))
return null;

try {
// Decoding happens after the prefix check, so an encoded %2F becomes a real slash here. The
// wrapping slashes in the next test let a leading or trailing ".." match too. For example, "a/.."
// becomes "/a/../" and is rejected.
String name = Uri.decode(uriString.substring(ChessProvider.buildUri("").length()));
if (UiUtils.isEmpty(name))
return null;

// Names must not climb out of the save directory.
if (("/" + name + "/").contains("/../"))
return null;

// The save-dir path and the name are joined directly, with no separator added.
return ChessActivity.SAVE_DIR_PATH + name;
} catch (Exception e) {
return null;
}
}

@Override
public boolean onCreate() {
return true;
}

@Override
public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
final String filePath = resolvePath(uri);
if (filePath == null)
return null;

// A null or empty projection falls back to these five columns.
if (projection == null || projection.length == 0) {
projection = new String[]{
MediaStore.MediaColumns.DATA,
MediaStore.MediaColumns.MIME_TYPE,
MediaStore.MediaColumns.DISPLAY_NAME,
MediaStore.MediaColumns.SIZE,
MediaStore.MediaColumns.DATE_MODIFIED,
};
}

MatrixCursor mc = new MatrixCursor(projection);
final File file = new File(filePath);
// A missing file or a directory gives an empty cursor. Null is kept for URIs that resolvePath
// rejects.
if (!file.exists() || file.isDirectory())
return mc;

MatrixCursor.RowBuilder rb = mc.newRow();
// The display name is the decoded URI name, so it can contain slash-separated parts.
final String decodeName = Uri.decode(uri.toString().substring(ChessProvider.buildUri("").length()));
long size = file.length();
long modified = file.lastModified();
int j = projection.length;

for (int i = 0; i < j; i++) {
    String item = projection[i];
    if (item.equals(MediaStore.MediaColumns.DATA)) {
        // The DATA column is filled with an empty string rather than the resolved file path.
        rb.add("");
    } else if (item.equals(MediaStore.MediaColumns.MIME_TYPE)) {
        rb.add("application/fic");
    } else if (item.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
        rb.add(decodeName);
    } else if (item.equals(MediaStore.MediaColumns.SIZE)) {
        if (size >= 0L) {
            rb.add(size);
        } else {
            rb.add(null);
        }
    } else if (item.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
        // The column holds seconds.
        if (modified >= 0L) {
            // Integer division drops the milliseconds; for example, 1500 ms becomes 1.
            rb.add(modified / 1000);
        } else {
            rb.add(modified / 1000);
        }
    } else {
        // Unknown columns get null so the row width always matches the projection.
        rb.add(null);
    }
}

return mc;
}

@Override
public String getType(Uri uri) {
return "application/fic";
}

@Override
public String[] getStreamTypes(Uri uri, String mimeTypeFilter){
return new String[]{"application/fic"};
}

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

@Override
public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
final String filePath = resolvePath(uri);
if (filePath == null)
throw new FileNotFoundException();

int accessMode = ParcelFileDescriptor.MODE_READ_ONLY;
// Any mode containing "w" gets null instead of a descriptor. All other modes open the file
// read-only.
if (mode.contains("w"))
return null;

return ParcelFileDescriptor.open(new File(filePath), accessMode);
}

public static String buildUri(String name){
// Uri.encode also encodes "/", so a name becomes a single path segment under the fixed authority.
return "content://com.galnono.android.game.chessint.provider/" + Uri.encode(name);
}

public static Uri toUri(String path) {
String encoded = buildUri(path);
return Uri.parse(encoded);
}
}

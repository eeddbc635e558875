/*
 * Maps this provider's content URIs onto files in the app's cache/camera folder, so a camera app
 * can write a shot there and the page can read it back. Every entry point goes through file(),
 * which keeps only the URI's last path segment. openFile opens that file in the caller's mode, and
 * query reports its name and size. Every URI reports image/jpeg, and insert, update and delete
 * change nothing.
 */
package com.solvadex.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the studio's camera shots: content://<package>.camera/<name> is cache/camera/<name>, written
 * by the camera app and read back by the page.
 */
public final class CameraProvider extends ContentProvider {
  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // The segment arrives already decoded, so an encoded slash shows up here. Refusing slashes and
    // ".." keeps the result directly inside cache/camera. openFile passes the exception on to its
    // caller, while query turns it into a null cursor.
    if (name == null || name.contains("/") || name.equals("..")) throw new FileNotFoundException(String.valueOf(uri));
    return new File(new File(getContext().getCacheDir(), "camera"), name);
  }

  @Override public boolean onCreate() { return true; }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }
  @Override public String getType(Uri uri) { return "image/jpeg"; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    File file; try { file = file(uri); } catch (FileNotFoundException missing) { return null; }
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++)
      row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName() : OpenableColumns.SIZE.equals(projection[i]) ? file.length() : null;
    cursor.addRow(row); return cursor;
  }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}

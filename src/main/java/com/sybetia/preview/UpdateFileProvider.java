package com.sybetia.preview;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Shares only the fixed package-install cache APK with read-only content URIs. */
public final class UpdateFileProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  private File file(Uri uri) throws FileNotFoundException {
    String authority = getContext().getPackageName() + ".updates";
    // The comparison is on the exact string, so a trailing slash, query or fragment is rejected.
    if (!("content://" + authority + "/update.apk").equals(uri.toString()))
      throw new FileNotFoundException("Unknown update URI");
    return new File(getContext().getCacheDir(), "mobile-update.apk");
  }
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) {
    // The APK MIME type is returned only for the one accepted URI.
    try { file(uri); return "application/vnd.android.package-archive"; }
    catch (FileNotFoundException exception) { return null; }
  }
  @Override public Cursor query(Uri uri, String[] selected, String selection, String[] args, String sort) {
    try {
      // A caller-given projection is used as is, and columns other than name and size stay null.
      File file = file(uri); String[] columns = selected != null ? selected :
        new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
      MatrixCursor cursor = new MatrixCursor(columns, 1); Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = "HIKIGAUGE-Mobile-update.apk";
        else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
      }
      cursor.addRow(row); return cursor;
    } catch (FileNotFoundException exception) { return null; }
  }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}

/*
 * Serves the files of MainActivity's shareDir read-only by name, with their type, display name and
 * size, to the apps that a share intent grants them to.
 */
package ru.zenviren.judosambo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class ShareProvider extends ContentProvider {
  // Только имя: путь из URI не выводит за пределы shareDir
  File file(Uri u){ return new File(MainActivity.shareDir(getContext()), new File(u.getLastPathSegment()).getName()); }

  @Override public boolean onCreate(){ return true; }
  @Override public String getType(Uri u){ return URLConnection.guessContentTypeFromName(file(u).getName()); }
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order){
    File f = file(u);
    MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
    c.addRow(new Object[]{ f.getName(), f.length() });
    return c;
  }
  @Override public Uri insert(Uri u, ContentValues v){ return null; }
  @Override public int delete(Uri u, String sel, String[] args){ return 0; }
  @Override public int update(Uri u, ContentValues v, String sel, String[] args){ return 0; }
}

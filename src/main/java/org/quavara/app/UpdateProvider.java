/*
 * Serves read-only access to APK files in the cache "updates" directory through content URIs with
 * the org.quavara.app.updates authority. Every read operation resolves its URI through file(),
 * which rejects anything other than an existing file named update-<number>.apk. Insert, delete and
 * update always throw.
 */
package org.quavara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider for downloaded update APKs in the cache directory. */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate(){return true;}

    private File file(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        // The path must be exactly one segment: "update-" plus 1 to 10 digits without a leading
        // zero, then ".apk". "/update-42.apk" passes and "/update-042.apk" does not. With no
        // separators allowed, the file always sits directly in the updates directory.
        if (!"org.quavara.app.updates".equals(uri.getAuthority())||path==null
                ||!path.matches("/update-[1-9][0-9]{0,9}\\.apk")||uri.getQuery()!=null||uri.getFragment()!=null)
            throw new FileNotFoundException();
        // substring(1) drops the leading slash matched above.
        File candidate = new File(new File(getContext().getCacheDir(),"updates"), path.substring(1));
        // A missing file fails the same way as an invalid URI.
        if (!candidate.isFile()) throw new FileNotFoundException();
        return candidate;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException {
        // Any mode other than plain "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns the APK MIME type only for URIs that resolve to a file, and null otherwise.
     */
    @Override public String getType(Uri uri){
        try{file(uri);return "application/vnd.android.package-archive";}catch(Exception ignored){return null;}
    }

    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String sort){
        try{
            // Without a projection, the standard display-name and size columns are returned.
            File file=file(uri); if(projection==null)projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
            MatrixCursor cursor=new MatrixCursor(projection); Object[] row=new Object[projection.length];
            // Requested columns other than those two are filled with null.
            for(int i=0;i<projection.length;i++) row[i]=OpenableColumns.DISPLAY_NAME.equals(projection[i])?file.getName()
                    :OpenableColumns.SIZE.equals(projection[i])?Long.valueOf(file.length()):null;
            cursor.addRow(row); return cursor;
        }catch(Exception ignored){return null;}
    }

    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] args){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] args){throw new UnsupportedOperationException();}
}

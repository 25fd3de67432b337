/*
 * Tells content observers that the roots of the at.drei.cloud.documents provider changed, so a
 * documents UI reloads its list of roots.
 */
package at.drei.cloud.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public class DocumentsProviderHelper {

    public static void notifyRootChange(Context context) {
        // DocumentsContract exists only from KitKat on, so older devices skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ContentResolver resolver = context.getContentResolver();
            Uri rootUri = DocumentsContract.buildRootsUri("at.drei.cloud.documents");
            // No observer is excluded and no network sync is requested.
            resolver.notifyChange(rootUri, null, false);
        }
    }
}

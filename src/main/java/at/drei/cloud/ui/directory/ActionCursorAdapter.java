/*
 * Adds to a list adapter a listener that is given the id of an actioned row.
 */
package at.drei.cloud.ui.directory;

import android.widget.ListAdapter;

public interface ActionCursorAdapter extends ListAdapter {

    void setOnActionClickedListener(OnActionClickedListener listener);

    interface OnActionClickedListener {
        void onAction(long id);
    }
}

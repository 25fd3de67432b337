/*
 * MatrixCursor whose extras Bundle carries the DocumentsContract loading flag and error message,
 * so a documents UI can show a progress indicator or an error for a result.
 */
package at.drei.cloud.provider;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.DocumentsContract;

public class DocumentsCursor extends MatrixCursor {

    /**
     * One Bundle per cursor; the setters write into the same instance getExtras returns, so later
     * calls are seen by readers.
     */
    private Bundle mExtras = new Bundle();

    public DocumentsCursor(String[] columnNames) {
        super(columnNames);
    }

    public void setLoading(boolean loading) {
        mExtras.putBoolean(DocumentsContract.EXTRA_LOADING, loading);
    }

    public void setErrorMessage(String errorMessage) {
        mExtras.putString(DocumentsContract.EXTRA_ERROR, errorMessage);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}

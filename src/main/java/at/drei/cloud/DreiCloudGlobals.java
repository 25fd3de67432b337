/*
 * Holds the current sort method and file filter in memory for the whole app. The sort default
 * comes from the global_sort_order string resource, matched without regard to case against the
 * SortMethod names, and falls back to NAME when nothing matches. The filter always starts as NONE.
 */
package at.drei.cloud;

import java.util.Locale;

import at.drei.cloud.DreiCloudConstants.FileFilter;
import at.drei.cloud.DreiCloudConstants.SortMethod;

public class DreiCloudGlobals {

    private static final SortMethod DEFAULT_SORT_METHOD = SortMethod.NAME;
    private static final FileFilter DEFAULT_FILE_FILTER = FileFilter.NONE;


    private SortMethod mSortMethod = DEFAULT_SORT_METHOD;

    private FileFilter mFileFilter = DEFAULT_FILE_FILTER;


    public DreiCloudGlobals(DreiCloudApplication application) {
        // Locale.ROOT keeps the uppercase mapping independent of the device language; e.g.
        // "last_modified" becomes LAST_MODIFIED and matches.
        String globalSortOrder = application.getString(R.string.global_sort_order).toUpperCase(Locale.ROOT);
        for (SortMethod sortMethod : SortMethod.values()) {
            if (sortMethod.name().equals(globalSortOrder)) {
                mSortMethod = sortMethod;
                break;
            }
        }
    }


    public SortMethod getSortMethod() {
        return mSortMethod;
    }

    public void setSortMethod(SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }


    public FileFilter getFileFilter() {
        return mFileFilter;
    }

    public void setFileFilter(FileFilter fileFilter) {
        mFileFilter = fileFilter;
    }

}

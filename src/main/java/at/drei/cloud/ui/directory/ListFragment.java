package at.drei.cloud.ui.directory;

/**
 * Interface to interact with list fragment.
 */
public interface ListFragment {
    /**
     * Requests the fragment to uncheck all items in the list.
     */
    void uncheckItems();
}

package at.drei.cloud.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

/**
 * {@code ChangeMediatorLiveData} is a simple subclass of {@link MediatorLiveData} which hides new
 * values as long as they are not different from the previous values.
 * <p>
 * Subclasses define what a change means by implementing {@link #hasChanged(Object, Object)}.
 * The first value of the source is always forwarded.
 *
 * @param <T> Type of the values.
 */
public abstract class ChangeMediatorLiveData<T> extends MediatorLiveData<T> {

    /**
     * Kept apart from mOldObj so that a first value of null is still forwarded. A null mOldObj
     * cannot tell "nothing seen yet" from "last value was null".
     */
    private boolean mInitialized = false;
    private T mOldObj = null;

    /**
     * @param source The source to be observed.
     */
    protected ChangeMediatorLiveData(LiveData<T> source) {
        addSource(source, new Observer<T>() {
            @Override
            public void onChanged(T newObj) {
                handleChange(newObj);
            }
        });
    }

    /**
     * Handle change of source.
     */
    private void handleChange(T newObj) {
        if (!mInitialized) {
            mInitialized = true;
            mOldObj = newObj;
            // postValue hands the value to the main thread. Several posts made before it runs are
            // delivered only as the last one.
            postValue(newObj); // forward the first source change
        } else if (hasChanged(mOldObj, newObj)) {
            // This is updated only when a value is forwarded, so hasChanged always compares
            // against the last value handed on, not the last one received.
            mOldObj = newObj;
            postValue(newObj); // forward the changed value
        }
    }

    /**
     * {@code hasChanged} must be overridden by subclasses to describe how the given objects
     * differ.
     */
    protected abstract boolean hasChanged(T oldValue, T newValue);
}

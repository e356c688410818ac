package com.bellevo.spacemultiaccounts.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * Utility class that caches child views looked up by id in the parent's tag,
 * following the "View Holder" pattern.
 * 
 */
public class ViewCache {

    /**
     * Extract the correct view from the layout, caching the lookup in the
     * parent's tag.
     * 
     * @param parent a View
     * @param viewId The id of the view to be found
     * @return The view if found or null otherwise
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View parent, int viewId) {
        // The parent's tag holds this cache, so any other object already set as the tag makes this
        // cast throw ClassCastException.
        SparseArray<View> list = (SparseArray<View>) parent.getTag();
        if ( list == null )
        {
            list = new SparseArray<View>();
            parent.setTag(list);
        }
        View nextChild = list.get(viewId);
        if ( nextChild == null )
        {
            nextChild = parent.findViewById(viewId);
            // A failed lookup stores null, and get() returns null for it, so ids missing from the
            // layout are searched for again on every call.
            list.put(viewId, nextChild);
        }
        return (T) nextChild;
    }
}

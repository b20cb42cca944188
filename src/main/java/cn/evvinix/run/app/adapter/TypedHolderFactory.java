/*
 * Chooses a ViewHolder factory for each view type and falls back to a default factory for any type
 * that has no registration.
 */
package cn.evvinix.run.app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

public class TypedHolderFactory implements ViewHolderFactory {

    private final ViewHolderFactory defaultFactory;
    private final SparseArray<ViewHolderFactory> factories;

    public TypedHolderFactory(final ViewHolderFactory defaultFactory) {
        this.defaultFactory = defaultFactory;
        this.factories = new SparseArray<>(0);
    }

    @Override
    public BaseListAdapter.ViewHolder createHolder(int viewType, ViewGroup parent, Context context) {
        // SparseArray.get returns null for an unregistered type, which selects the default;
        // registering null has the same effect.
        ViewHolderFactory factory = factories.get(viewType);
        return null == factory
                ? defaultFactory.createHolder(viewType, parent, context)
                : factory.createHolder(viewType, parent, context);
    }

    /**
     * A second registration for the same type replaces the first.
     */
    public void register(final int viewType, final ViewHolderFactory factory) {
        factories.put(viewType, factory);
    }

}

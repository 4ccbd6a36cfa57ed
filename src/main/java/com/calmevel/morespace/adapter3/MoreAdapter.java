/*
 * RecyclerView adapter that chooses each row's layout from the class of its item. getItemViewType
 * resolves the item's class, through the optional ClassResolver or getClass, and asks the
 * per-adapter ViewTypeRegistryImpl for the id registered for that class. onCreateViewHolder turns
 * the id back into an ItemViewType to build the holder, and onBindViewHolder repeats the class
 * lookup to bind. Types are added through register or registerAll, and setItems must be called
 * before RecyclerView queries the adapter, since every callback reads the list directly.
 */
package com.calmevel.morespace.adapter3;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calmevel.morespace.typeresolver.ViewTypeRegistry;
import com.calmevel.morespace.typeresolver.ViewTypeRegistryImpl;

import java.util.List;

public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewTypeManager, ClassResolver {


    /**
     * Held by reference, not copied, so changes to the caller's list show up on the next query;
     * setItems does not notify RecyclerView.
     */
    private List<?> items;
    /**
     * Optional; when null, items resolve to their runtime class.
     */
    private ClassResolver resolver;
    private ViewTypeManager typeManager;
    private LayoutInflater inflater;

    public MoreAdapter() {
        typeManager = new ViewTypeRegistryImpl();

    }

    public void setItems(List<?> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // If an item's resolved class is not registered, getTypeId throws
        // ViewTypeNotFoundException here, during layout.
        return getTypeId(resolveClass(items.get(position)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for all later
        // holders.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        ItemViewType moreViewType = getViewTypeById(viewType);
        // getViewTypeById returns null for an id with no registered type; that case is reported as
        // a NullPointerException carrying the id.
        if (moreViewType == null) {
            throw new NullPointerException("viewType:" + viewType);
        }
        return moreViewType.createViewHolder(inflater, parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Binding looks the type up by class again instead of by the holder's view type; both
        // lookups agree as long as the resolver returns the same class for the same item.
        getViewTypeByClass(resolveClass(item)).bindViewHolder(holder, item);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setResolver(ClassResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void register(Class<?> clazz, ItemViewType itemViewType) {
        typeManager.register(clazz, itemViewType);
    }

    @Override
    public int getTypeId(Class<?> clazz) {
        return typeManager.getTypeId(clazz);
    }

    @Override
    public ItemViewType getViewTypeByClass(Class<?> clazz) {
        return typeManager.getViewTypeByClass(clazz);
    }

    @Override
    public ItemViewType getViewTypeById(int viewType) {
        return typeManager.getViewTypeById(viewType);
    }

    /**
     * 如果有 classResolver 则调用其 resolveClass 方法
     *
     * @param item 单个元素
     * @return 单个元素 对应的 {@link Class} 对象
     */
    @Override
    public Class resolveClass(Object item) {
        return resolver != null ? resolver.resolveClass(item) : item.getClass();
    }

    /**
     * 注册中心 注册所有已注册的ViewType
     */
    public void registerAll() {
        // Copies every entry of the global ViewTypeRegistry into this adapter. Ids already present
        // here are skipped, so calling this twice, or after a local registration, does not throw
        // ViewTypeRepeatException, and a local registration under the same id wins over the global
        // one. For example, with global ids 13 and 31 and a local 31, only 13 is copied.
        SparseArrayCompat<Class<?>> classes = ViewTypeRegistry.getClasses();
        SparseArrayCompat<ItemViewType> types = ViewTypeRegistry.getTypes();
        for (int i = 0; i < classes.size(); i++) {
            int id = classes.keyAt(i);
            Class clazz = classes.get(id);
            ItemViewType viewType = types.get(id);
            if (this.getClasses().get(id) == null) {
                this.register(clazz, viewType);
            }
        }
    }

    @Override
    public SparseArrayCompat<Class<?>> getClasses() {
        // Returns the manager's live array, which registerAll uses to test for existing ids.
        return typeManager.getClasses();
    }
}

/*
 * Provides a footer row that only inflates item_view_footer. Binding takes a Footer but changes
 * nothing in the view, so every footer row looks the same.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Footer;

public class FooterItem implements ItemViewType {

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public FooterViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_footer, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // The cast still runs, so the item must be a Footer even though bindFooter does not read
        // it.
        bindFooter((FooterViewHolder)holder, (Footer) object);
    }

    /**
     * The body is empty, so the footer row's look comes entirely from its layout.
     */
    public void bindFooter(FooterViewHolder holder, Footer footer) {
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

    }
}

/*
 * Draws a divider row whose height, horizontal margin and background come from a Division item.
 * The holder finds the divider view once. Each bind rewrites its layout params and background, so
 * recycled rows take on the new item's look.
 */
package com.calmevel.morespace.adapter2;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.response.model.Division;

public class DivisionItem implements ItemViewType {

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public DivisionViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_division, parent, false);
        return new DivisionViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        bindDivision((DivisionViewHolder)holder,(Division) object);
    }

    public void bindDivision(DivisionViewHolder holder, Division division) {
        holder.bind(division);
    }

    class DivisionViewHolder extends RecyclerView.ViewHolder {

        View divider;

        DivisionViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.division_item_division);
        }

        void bind(Division division) {
            // The cast needs the divider's parent to be a LinearLayout, or it throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            // Layout params are measured in pixels, so division.height is used as a raw pixel
            // value.
            params.height = division.height;
            // A non-zero margin applies to the left and right only: margin 16 gives 16, 0, 16, 0.
            // Zero resets all four margins, so a recycled row loses any earlier margin.
            if (division.margin != 0){
                params.setMargins(division.margin,0,division.margin,0);
            }else {
                params.setMargins(0,0,0,0);
            }
            // division.background is used as a drawable or color resource id.
            divider.setBackgroundResource(division.background);
        }

    }
}

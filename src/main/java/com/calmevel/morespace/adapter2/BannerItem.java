/*
 * Renders a Banner as a full-screen-width card in a RecyclerView list and opens a small
 * edit/delete dialog on a long press. createViewHolder inflates the card and sizes it from the
 * screen width once. bindViewHolder casts the list item to Banner and passes it to the holder,
 * which fills the image, title, subtitle and ad marker. The holder then installs a long-click
 * listener that holds that banner. The dialog either starts MySpaceAddBannerActivity with the
 * banner in the intent or hands the banner to BannerDeleter, and it dismisses itself in both
 * cases.
 */
package com.calmevel.morespace.adapter2;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.morespace.adapter3.ItemViewType;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.integration.MySpaceAddBannerActivity;
import com.calmevel.morespace.network.response.model.Banner;
import com.calmevel.morespace.ui.function.banner.BannerDeleter;
import com.calmevel.morespace.util.ScreenUtils;
import com.calmevel.morespace.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class BannerItem implements ItemViewType {

    @Override
    public int getType() {
        return 33;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater,parent);
    }

    public BannerViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_view_create_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Object object) {
        // Both casts are unchecked: the holder must come from this class's createViewHolder and
        // the item must be a Banner, or a ClassCastException is thrown.
        bindBanner((BannerViewHolder) holder, (Banner) object);
    }

    public void bindBanner(BannerViewHolder holder, Banner banner) {
        holder.bind(banner);
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        MyTextView titleView;
        MyTextView subtitleView;
        MyTextView adView;
        /**
         * Taken from the item view once at construction, then used to build the dialog, resolve
         * the toolbar string and start the edit activity.
         */
        Context context;

        BannerViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.banner_image_item_image);
            adView = (MyTextView) itemView.findViewById(R.id.banner_ad);
            titleView = (MyTextView) itemView.findViewById(R.id.banner_image_item_title);
            subtitleView = (MyTextView) itemView.findViewById(R.id.banner_image_item_subtitle);
            // full screen width with a 16:9 aspect ratio
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // The params exist because inflate was given the parent, and they are edited in place
            // on the view that holds them.
            layoutParams.width = ScreenUtils.getScreenWidth();
            // Integer division runs before the multiplication, so the height rounds down. For a
            // width of 1080, 1080 / 16 truncates to 67, and 67 * 9 = 603 rather than the exact
            // 607.5.
            layoutParams.height = ScreenUtils.getScreenWidth() / 16 * 9;
        }

        void bind(final Banner banner) {
            imageView.setImageURI(banner.image.url);
            // Both branches set the visibility, so a recycled holder never keeps the ad marker
            // from a banner it showed before.
            if (banner.ad){
                adView.setVisibility(View.VISIBLE);
            }else {
                adView.setVisibility(View.GONE);
            }
            titleView.setText(banner.title);
            subtitleView.setText(banner.subtitle);
            // The listener is replaced on every bind so that it holds the banner now bound, not
            // one from an earlier bind of this recycled holder.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showEditDialog(banner);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }

        void showEditDialog(final Banner banner){
            final AlertDialog dialog = new AlertDialog.Builder(this.context, R.style.DialogStyle)
                    .create();
            // The dialog is shown before its window content is replaced, so the layout set next
            // overrides the one the dialog installs when created, and the findViewById calls below
            // search that new layout.
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.widget_view_edit_dialog);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Screen width minus 80dp, so a centered dialog leaves 40dp on each side. dimAmount
            // 0.5 darkens the screen behind it by half.
            attributes.width= ScreenUtils.getScreenWidth()- ScreenUtils.dpToPx(80.0F);
            attributes.dimAmount=0.5f;
            attributes.gravity= Gravity.CENTER;
            // The attributes object was changed in place, and it only takes effect once it is
            // written back here.
            window.setAttributes(attributes);
            MyTextView editTitleView = (MyTextView) window.findViewById(R.id.edit_title);
            MyTextView deleteTitleView = (MyTextView) window.findViewById(R.id.delete_title);
            editTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(BannerViewHolder.this.context, MySpaceAddBannerActivity.class);
                    // The tapped banner and the edit-screen title string go into the intent under
                    // these keys, and the dialog closes after the activity is started.
                    intent.putExtra("intent_banner", banner);
                    intent.putExtra("intent_toolbar_titile", BannerViewHolder.this.context.getString(R.string.edit_space_banner));
                    BannerViewHolder.this.context.startActivity(intent);
                    dialog.dismiss();
                }
            });
            deleteTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete confirmation is handed to BannerDeleter, and this dialog closes right
                    // away without waiting for that outcome.
                    BannerDeleter.showDeleteDialog(banner,BannerViewHolder.this.context);
                    dialog.dismiss();
                }
            });
        }

    }
}

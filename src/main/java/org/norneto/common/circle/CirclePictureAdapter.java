/*
 * Shows a grid of up to eight picture thumbnails plus a trailing add cell, and lets the user prune
 * or extend the list. Tapping a thumbnail opens a PickerDialog over a copy of the paths, with
 * every entry pre-checked in the shared selected array. selectionListener writes each check change
 * into that array, and dismissing the dialog keeps only the checked paths. The add cell calls
 * AlbumLauncher with the number of free slots. Both cell kinds use one PictureViewHolder type, and
 * binding decides which kind each cell shows.
 */
package org.norneto.common.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import org.chengpu.album.AlbumLauncher;
import org.chengpu.album.callback.OnItemCheckedListener;
import org.chengpu.album.loader.AlbumImageLoader;
import org.norneto.common.R;

import java.util.ArrayList;
import java.util.List;

public class CirclePictureAdapter extends RecyclerView.Adapter {

    // A quarter of the screen width, minus the margins
    public static final int thumbSize = (com.blankj.utilcode.util.ScreenUtils.getScreenWidth() - com.blankj.utilcode.util.SizeUtils.dp2px(24F)) / 4 - com.blankj.utilcode.util.SizeUtils
            .dp2px(2F);
    private Activity activity;
    private List<String> pictures;
    /**
     * One flag per path, rebuilt all true on each thumbnail tap and read back by retainSelected
     * when the dialog closes.
     */
    private boolean[] selected;
    private PickerDialog pickerDialog;
    /**
     * Handed to PickerDialog, which reports check changes by position into the selected array for
     * the current dialog.
     */
    OnItemCheckedListener selectionListener = new OnItemCheckedListener() {
        @Override
        public void onItemChecked(CompoundButton buttonView, int position, boolean isChecked) {
            selected[position] = isChecked;
        }
    };

    public CirclePictureAdapter(Activity activity, List<String> pictures) {
        this.pictures = pictures;
        this.activity = activity;
    }

    // 1: picture, 2: add button
    @Override
    public int getItemViewType(int position) {
        // With three pictures, positions 0 to 2 are pictures and position 3 is the add cell.
        if (position < pictures.size()) {
            return 1;
        }
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types get the same holder; bindPicture picks the content by type.
        return createPictureViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPicture((PictureViewHolder) holder, position);
    }

    private void dismissDialog() {
        // Closes any dialog still open from an earlier tap before a new one replaces pickerDialog.
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
    }

    private void retainSelected() {
        // Builds a new list rather than removing in place, so indices into selected stay aligned
        // with pictures during the loop.
        List<String> left = new ArrayList<String>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                left.add(pictures.get(i));
            }
        }
        pictures = left;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Eight is the cap: below it one extra slot holds the add cell, at eight there is none
        // (e.g. 3 pictures give 4 items, 8 give 8).
        if (pictures.size() < 8) {
            return pictures.size() + 1;
        } else {
            return pictures.size();
        }
    }

    public void addPictures(List<String> data) {
        // Appends to the current list without notifying observers.
        pictures.addAll(data);
    }

    public void bindPicture(PictureViewHolder holder, final int position) {
        if (getItemViewType(position) == 1) {
            String imagePath = pictures.get(position);
            AlbumImageLoader.getInstance().loadImage(holder.image, imagePath, thumbSize, thumbSize);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets a copy, so changes inside it do not touch pictures until
                    // retainSelected swaps the list.
                    List<String> copy = new ArrayList<String>();
                    copy.addAll(pictures);
                    // Every picture starts checked, so closing the dialog without unchecking
                    // anything keeps the list unchanged.
                    selected = new boolean[pictures.size()];
                    for (int i = 0; i < selected.length; i++) {
                        selected[i] = true;
                    }
                    dismissDialog();
                    pickerDialog = new PickerDialog(activity, ContextCompat.getColor(activity, R.color
                            .colorPrimary), copy, selectionListener, position);
                    pickerDialog.show();
                    // Dismissal is the single point where unchecked pictures are dropped from the
                    // grid.
                    pickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            retainSelected();
                        }
                    });
                }
            });
        } else {
            // The themed getDrawable overload exists only from Lollipop; older versions use the
            // unthemed one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.image.setImageDrawable(activity.getResources().getDrawable(R.drawable
                        .ic_add, activity.getTheme()));
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.image.setImageDrawable(activity.getResources().getDrawable
                        (R.drawable.ic_add));
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectedCount = pictures == null ? 0 : pictures.size();
                    // Passes 8 minus the current count, e.g. 5 when three pictures are shown,
                    // which matches the eight-item cap in getItemCount.
                    AlbumLauncher.start(activity, 100, 8 - selectedCount,
                            ContextCompat.getColor(activity, R.color.colorPrimary),
                            ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class PictureViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public PictureViewHolder(View itemView) {
            super(itemView);
            // Each cell is a square of thumbSize pixels; with a 1080 px screen at density 3, (1080
            // - 72) / 4 - 6 gives 246.
            image = (ImageView) itemView.findViewById(R.id.ivPicture);
            setSize(thumbSize);
        }

        public void setSize(int size) {
            image.getLayoutParams().width = size;
            image.getLayoutParams().height = size;
            image.requestLayout();
        }
    }

    public PictureViewHolder createPictureViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_b_picture, parent, false);
        PictureViewHolder holder = new PictureViewHolder(itemView);
        // Stores the holder on the view as well, so it can be fetched from the item view.
        itemView.setTag(holder);
        return holder;
    }

    public List<String> getPictures() {
        // Returns the live list, which retainSelected replaces with a new instance after a dialog
        // closes.
        return pictures;
    }
}

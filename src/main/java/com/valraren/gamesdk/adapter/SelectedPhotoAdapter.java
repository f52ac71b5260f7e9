/*
 * Shows the given bitmaps in a RecyclerView, each with a clear button. A tap on that button
 * removes the bitmap from the shared list, animates the removal and then calls the
 * OnPhotoChangeListener. onCreateViewHolder and onBindViewHolder only forward to the public
 * createPhotoViewHolder and bindPhoto.
 */
package com.valraren.gamesdk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valraren.gamesdk.R;
import com.valraren.gamesdk.widgets.PhotoImageView;

import java.util.List;

public class SelectedPhotoAdapter extends RecyclerView.Adapter<SelectedPhotoAdapter.PhotoViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so a removal here also changes it for the
     * caller.
     */
    List<Bitmap> bitmaps;

    private Context context;
    private OnPhotoChangeListener listener;
    private LayoutInflater inflater;

    /**
     * Called after a photo has left the list and the RecyclerView has been told of the removal.
     */
    public static interface OnPhotoChangeListener {
        public void onPhotoRemoved();
    }
    public  class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        PhotoImageView photoView;
        ImageButton clearButton;

        public PhotoViewHolder(View view) {
            super(view);
            photoView = (PhotoImageView) view.findViewById(R.id.selected_photo);
            clearButton = (ImageButton) view.findViewById(R.id.btn_clear_photo);
            // Each holder is its own click listener, so the click is wired once when the holder is
            // created, not on every bind.
            clearButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The photo is removed before the listener is told, so the listener sees the list
            // without that photo. A holder whose photo is already being removed has no adapter
            // position, so a second tap during the animation removes nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            SelectedPhotoAdapter.this.removePhoto(position);
            if (listener != null) {
                listener.onPhotoRemoved();
            }
        }
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        bindPhoto(holder, position);
    }

    public SelectedPhotoAdapter(List<Bitmap> bitmaps, Context context, OnPhotoChangeListener listener) {
        this.bitmaps = bitmaps;
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return bitmaps != null ? bitmaps.size() : 0;
    }

    public void bindPhoto(final PhotoViewHolder holder, int position) {
        Bitmap bitmap = bitmaps.get(position);
        holder.photoView.setImageBitmap(bitmap);
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root attributes of selected_photo_item yield no layout
        // params; the RecyclerView supplies default ones when it adds the view.
        View view = inflater.inflate(R.layout.selected_photo_item, null);
        return new PhotoViewHolder(view);
    }

    public void removePhoto(int position) {
        // The list is changed before notifyItemRemoved so the count already matches; holders after
        // this one move down one position.
        bitmaps.remove(position);
        notifyItemRemoved(position);
    }
}

/*
 * Tells the favorites list's diffing whether two stations are the same row and whether that row's
 * shown content has changed.
 */
package com.rh.ui.favorites;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.rh.pojo.model.Station;

public class FavoriteStationDiffCallBack extends DiffUtil.ItemCallback<Station> {

    @Override
    public boolean areItemsTheSame(@NonNull Station oldItem, @NonNull Station newItem) {
        // Identity comparison, so an equal station deserialized again into a new object counts as
        // a different item.
        return oldItem == newItem;
    }

    @SuppressLint("DiffUtilEquals")
    @Override
    public boolean areContentsTheSame(@NonNull Station oldItem, @NonNull Station newItem) {
        return oldItem.equals(newItem);
    }
}

/*
 * Tells DiffUtil how to compare Speaker entries: two entries are the same item only when they are
 * the same object, and have the same contents when equals says so.
 */
package com.rh.ui.speakerai;

import androidx.recyclerview.widget.DiffUtil;

import com.rh.pojo.model.speaker.Speaker;

public class SpeakerDiffCallBack extends DiffUtil.ItemCallback<Speaker> {

    @Override
    public boolean areItemsTheSame(Speaker oldItem, Speaker newItem) {
        return oldItem == newItem;
    }

    @Override
    public boolean areContentsTheSame(Speaker oldItem, Speaker newItem) {
        return oldItem.equals(newItem);
    }

}

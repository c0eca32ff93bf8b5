/*
 * Binds favorite stations to rows and carries out what each row offers. A row tap sends the
 * station to the player as a "showPlayer" fragment result. The play button first writes the
 * station into the stored player state, keeping the previous station, then sends an empty
 * "showPlayer" result. The dots menu can remove the favorite, firing "refreshFavorites" so
 * FavoritesFragment refetches, or toggle the reorder handles, which start drags through the
 * fragment. As the ItemTouchHelper contract, it reorders rows, stores the new order and highlights
 * the dragged row; setFragment must be called before binding, since every listener dereferences
 * the fragment.
 */
package com.rh.ui.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rh.R;
import com.rh.pojo.model.Station;
import com.rh.ui.commons.PrefCommons;
import com.rh.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesRecyclerAdapter extends ListAdapter<Station, RecyclerView.ViewHolder>
        implements ItemMoveCallback.ItemTouchHelperContract {

    private FavoritesFragment fragment;

    protected FavoritesRecyclerAdapter(@NonNull FavoriteStationDiffCallBack diffCallback) {
        super(diffCallback);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated against the parent for layout params but not attached, since RecyclerView
        // attaches holders itself.
        View view = inflater.inflate(R.layout.list_item_favorite, parent, false);
        return new StationViewHolder(context, view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Logger.info("FavoritesAdapter", "bind, position = " + position);

        // The cast holds because onCreateViewHolder only creates StationViewHolder.
        StationViewHolder myViewHolder = (StationViewHolder)holder;
        populateItemRows(myViewHolder, position);
    }

    public void setFragment(FavoritesFragment fragment) {
        this.fragment = fragment;
    }

    public class StationViewHolder extends RecyclerView.ViewHolder {

        /**
         * Package-visible so onRowSelected and onRowClear can recolor the row.
         */
        LinearLayout contOuter;

        private Context context;

        private ImageView imageLogo;
        private TextView textTitle;
        private TextView textGenres;

        private LinearLayout contMediaPlay;
        private ImageView imgMediaPlay;

        private LinearLayout contReorder;
        private ImageView imgReorder;

        private LinearLayout contDots;
        private ImageView imgDots;

        public StationViewHolder(Context context, View itemView) {
            super(itemView);

            this.context = context;

            this.contOuter = itemView.findViewById(R.id.cont_outer);

            this.imageLogo = itemView.findViewById(R.id.image_logo);
            this.textTitle = itemView.findViewById(R.id.text_title);
            this.textGenres = itemView.findViewById(R.id.text_genres);

            this.contMediaPlay = itemView.findViewById(R.id.cont_media_play);
            this.imgMediaPlay = itemView.findViewById(R.id.img_media_play);

            this.contReorder = itemView.findViewById(R.id.cont_reorder);
            this.imgReorder = itemView.findViewById(R.id.img_reorder);

            this.contDots = itemView.findViewById(R.id.cont_dots);
            this.imgDots = itemView.findViewById(R.id.img_dots);
        }

        /**
         * Every listener is re-created on each bind because holders are recycled and each listener
         * captures this station.
         */
        public void bind(Station station) {
            textTitle.setText(station.getTitle());

            StringBuffer genres = new StringBuffer("");
            for (String g : station.getGenres()) {
                genres.append(g + ", ");
            }

            if (genres.length() > 0) {
                // Trims the trailing ", ": ["Jazz", "Blues"] builds "Jazz, Blues, " and ends as
                // "Jazz, Blues"; with no genres the length is 0 and nothing is deleted.
                genres.delete(genres.length() - 2, genres.length());
            }

            textGenres.setText(genres.toString());

            // Sends the station through the bundle and leaves the stored player state untouched.
            contOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                    Boolean playing = pref.getBoolean("playerPlaying", false);
                    Integer stationId = pref.getInt("playerStationId", -1);

                    Bundle bundle = new Bundle();
                    bundle.putInt("uiStationId", station.getId());
                    bundle.putString("uiStationTitle", station.getTitle());
                    bundle.putString("uiStationImageUrl", station.getImageUrl());

                    fragment.getActivity().getSupportFragmentManager().setFragmentResult("showPlayer", bundle);
                }
            });

            contMediaPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                    Integer playerStationId = pref.getInt("playerStationId", -1);
                    String playerStationTitle = pref.getString("playerStationTitle", null);
                    String playerStationImageUrl = pref.getString("playerStationImageUrl", null);

                    SharedPreferences.Editor editor = pref.edit();

                    editor.putInt("playerStationId", station.getId());
                    editor.putString("playerStationTitle", station.getTitle());
                    editor.putString("playerStationImageUrl", station.getImageUrl());

                    editor.putBoolean("playerPlaying", true);

                    // The previous station is recorded only on a change: stored id 5 and a tap on
                    // 9 saves 5 as previous, a tap on 5 again leaves it as it was. With no stored
                    // id the default -1 is saved as previous.
                    if (!playerStationId.equals(station.getId())) {
                        editor.putInt("playerPreviousStationId", playerStationId);
                        editor.putString("playerPreviousStationTitle", playerStationTitle);
                        editor.putString("playerPreviousStationImageUrl", playerStationImageUrl);
                    }

                    // Clears any station keys under the ui prefix, so only the stored player state
                    // describes the station.
                    editor.remove("uiStationId");
                    editor.remove("uiStationTitle");
                    editor.remove("uiStationImageUrl");

                    // commit finishes writing before the result is sent, so a listener reading
                    // these keys sees the new station.
                    editor.commit();

                    fragment.getActivity().getSupportFragmentManager().setFragmentResult("showPlayer", null);
                }
            });

            contReorder.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts the drag; returning false leaves the event
                    // unconsumed.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        fragment.requestDrag(StationViewHolder.this);
                    }
                    return false;
                }
            });

            // Re-evaluated on every bind, so toggling the flag takes effect once rows are rebound.
            contReorder.setVisibility(fragment.isToShowMoveButton() ? View.VISIBLE : View.GONE);

            contDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built at tap time, so it reflects the stored favorites at that
                    // moment.
                    PopupMenu popup = new PopupMenu(fragment.getActivity(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Bundle bundle = new Bundle();

                            // Items are matched by their title text, so these must be the same
                            // string resources that are added to the menu below.
                            if (fragment.getActivity().getResources().getString(R.string.favorites_delete).equals(item.getTitle())) {
                                PrefCommons.removeFromFavorites(fragment.getActivity().getApplicationContext(), station.getId());

                                bundle.putInt("stationId", station.getId());
                                bundle.putBoolean("isFavorite", false);
                                // FavoritesFragment's listener does not read this bundle; it
                                // refetches from the favorites preference just updated.
                                fragment.getActivity().getSupportFragmentManager().setFragmentResult("refreshFavorites", bundle);
                                return true;
                            } else if (fragment.getActivity().getResources().getString(R.string.favorites_move).equals(item.getTitle())) {
                                fragment.setToShowMoveButton(! fragment.isToShowMoveButton());
                                // Rebinds every row so bind applies the new handle visibility.
                                notifyItemRangeChanged(0, getItemCount());
                                return true;
                            }
                            return false;
                        }
                    });

                    // Station ids are matched as strings against the stored favorites; when the id
                    // is not there, no items are added and the popup has no entries.
                    boolean isFavorite = PrefCommons.getFavorites(fragment.getActivity()).contains(station.getId().toString());

                    if (isFavorite) {
                        popup.getMenu().add(fragment.getActivity().getResources().getString(R.string.favorites_delete));
                        popup.getMenu().add(fragment.getActivity().getResources().getString(R.string.favorites_move));
                    }

                    popup.show();
                }
            });

            try {
                // Shows a placeholder while loading and a radio icon on error; both listener
                // methods return false, so Glide handles the result as usual.
                Glide
                        .with(fragment.getActivity().getApplicationContext())
                        .load(station.getImageUrl())
                        .placeholder(R.drawable.downloading)
                        .error(R.drawable.radio)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageLogo);
            } catch (Exception e) {
                // The second log line records the URL that failed.
                Logger.error(fragment.getActivity(), "FavoritesAdapter", e.getMessage(), e);
                Logger.error(fragment.getActivity(), "FavoritesAdapter", station.getImageUrl());
            }
        }
    }

    private void populateItemRows(StationViewHolder holder, int position) {
        // getItem reads the list last submitted to this adapter.
        holder.bind(getItem(position));
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        Logger.info("FavoritesRecyclerAdapter", "onRowMoved (" + fromPosition + " -> " + toPosition + ")");

        // Copied because ListAdapter's current list cannot be modified in place.
        ArrayList<Station> list = new ArrayList<>(getCurrentList());

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                // Moves the item by swapping neighbors: moving from 1 to 3 on [A, B, C, D] gives
                // [A, C, B, D], then [A, C, D, B]. The order is stored after each swap.
                Collections.swap(list, i, i + 1);
                PrefCommons.updateFavorite(fragment.getActivity().getApplicationContext(), list);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(list, i, i - 1);
                PrefCommons.updateFavorite(fragment.getActivity().getApplicationContext(), list);
            }
        }

        // Submitting the reordered copy keeps getCurrentList matching the stored order.
        submitList(list);

        notifyItemMoved(fromPosition, toPosition);
        notifyItemMoved(toPosition, fromPosition);
    }

    @Override
    public void onRowSelected(StationViewHolder myViewHolder) {
        // Gray marks the row while it is being dragged.
        myViewHolder.contOuter.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onRowClear(StationViewHolder myViewHolder) {
        // Restores the theme background once the drag or swipe ends.
        myViewHolder.contOuter.setBackgroundColor(fragment.getActivity().getResources().getColor(R.color.background_system));
    }
}

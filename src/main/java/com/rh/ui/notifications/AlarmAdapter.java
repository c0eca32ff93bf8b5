/*
 * Supplies list rows for a list of Station objects: each row shows the station title, its genres
 * joined with commas, and a logo that Glide fetches from the station's image URL. The adapter
 * reads straight from the list it was given, so count and positions follow that list, and item IDs
 * are just positions. Exceptions thrown while the image load is being set up are logged rather
 * than stopping the row from being returned.
 */
package com.rh.ui.notifications;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rh.R;
import com.rh.pojo.model.Station;
import com.rh.utils.Logger;

import java.util.List;

public class AlarmAdapter extends BaseAdapter {
    private FragmentActivity activity;
    private List<Station> stations;
    private LayoutInflater inflater;

    public AlarmAdapter(FragmentActivity activity, List<Station> stations) {
        this.activity = activity;
        this.stations = stations;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int i) {
        return stations.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, so the view argument is replaced rather than
        // reused.
        view = inflater.inflate(R.layout.list_item_alarm, null);

        LinearLayout contOuter = view.findViewById(R.id.cont_outer);
        ImageView logo = view.findViewById(R.id.image_logo);
        TextView title = view.findViewById(R.id.text_title);
        TextView genres = view.findViewById(R.id.text_genres);
        Station station = stations.get(i);
            title.setText(station.getTitle());
            // Genres are appended as "x, " pieces and the last separator is cut below: ["Jazz",
            // "Blues"] builds "Jazz, Blues, " (13 chars), and deleting chars 11 to 13 leaves
            // "Jazz, Blues"; an empty genre list leaves the text empty.
            StringBuffer tmpGenres = new StringBuffer("");
            for (String genre : station.getGenres()) {
                tmpGenres.append(genre + ", ");
            }
            // drop the trailing ", "
            if (tmpGenres.length() > 0) {
                tmpGenres.delete(tmpGenres.length() - 2, tmpGenres.length());
            }
            genres.setText(tmpGenres.toString());
            try {
                // Glide gets the application context, so the request follows the application's
                // lifecycle rather than the activity's; the downloading drawable shows while
                // loading and the radio drawable on failure.
                Glide.with(activity.getApplicationContext())
                        .load(station.getImageUrl())
                        .placeholder(R.drawable.downloading)
                        .error(R.drawable.radio)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false from both callbacks lets Glide carry on and put
                                // the error or loaded drawable into the ImageView itself.
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(logo);
            } catch(Exception e) {
                // Logs the exception and then the URL being loaded; the row is still returned with
                // title and genres set.
                Logger.error(activity, "AlarmAdapter", e.getMessage(), e);
                Logger.error(activity, "AlarmAdapter", station.getImageUrl());
            }
        return view;
    }
}

/*
 * Keeps the user's favorite station ids as a comma-separated string under the "favorites" key of
 * the private "rhpreferences" store, and sends each change to the server. Add, remove and replace
 * each rebuild that string, commit it synchronously, then call uploadFavorites, which POSTs the
 * full id list on a background executor. The replace path and the upload's response callback also
 * store station data, serialized and encrypted, under "cacheFavorites".
 */
package com.rh.ui.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.FavoritesList;
import com.rh.pojo.model.Page;
import com.rh.pojo.model.Station;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.EncryptUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PrefCommons {

	/**
	 * Splitting an empty string yields a single "" element, which remove("") drops, so an empty
	 * store returns an empty list rather than [""].
	 */
	public static List<String> getFavorites(Context applicationContext) {
		SharedPreferences pref = applicationContext.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		String strFavorites = pref.getString("favorites", "");
		List<String> favoriteStringList = new ArrayList<>(Arrays.asList(strFavorites.split(",")));
		favoriteStringList.remove("");
		return favoriteStringList;
	}

	/**
	 * Appends the id only if absent: adding 7 to "5" gives "5,7", while adding 7 to "5,7" changes
	 * nothing. The value is committed and uploaded either way.
	 */
	public static List<String> addToFavorites(Context applicationContext, Integer stationId) {
		String station = "" + stationId;
		
		SharedPreferences pref = applicationContext.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		String strFavorites = pref.getString("favorites", "");
		List<String> favoriteList = new ArrayList<>(Arrays.asList(strFavorites.split(",")));
		favoriteList.remove("");
		if (!favoriteList.contains(station)) {
			// Branching on the empty string keeps a leading comma out of the stored value.
			if (strFavorites.isEmpty()) {
				strFavorites = station;
			}
			else {
				strFavorites = strFavorites + "," + stationId;
			}
			favoriteList.add(station);
		}
		
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("favorites", strFavorites);
		edit.commit();
		
		uploadFavorites(applicationContext, pref, strFavorites);
		return favoriteList;
	}

	/**
	 * Removing 7 from "5,7,9" gives "5,9", and removing the only id gives "". If the id is absent,
	 * the string is kept as read but still committed and uploaded.
	 */
	public static List<String> removeFromFavorites(Context applicationContext, Integer stationId) {
		String stationStr = "" + stationId;
		
		SharedPreferences pref = applicationContext.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		String strFavorites = pref.getString("favorites", "");
		List<String> favoriteList = new ArrayList<>(Arrays.asList(strFavorites.split(",")));
		favoriteList.remove("");
		if (favoriteList.contains(stationStr)) {
			favoriteList.remove(stationStr);
			
			StringBuffer sb = new StringBuffer("");
			for (String id : favoriteList) {
				sb.append(id+",");
			}
			// Drops the comma added after the last id; the length check skips this when no ids
			// remain.
			if (sb.length() > 0) {
				sb.delete(sb.length() - 1, sb.length());
			}
			strFavorites = sb.toString();
		}
		
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("favorites", strFavorites);
		edit.commit();
		
		uploadFavorites(applicationContext, pref, strFavorites);
		return favoriteList;
	}

	public static void updateFavorite(Context applicationContext, ArrayList<Station> stationList) {
		SharedPreferences pref = applicationContext.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		// Replaces the whole set with the list's ids in order, e.g. stations 3 and 8 become "3,8";
		// an empty list stores "".
		String strFavorites = stationList.stream().map(Station::getId).map(id -> String.valueOf(id)).collect(Collectors.joining(","));
		edit.putString("favorites", strFavorites);
		edit.commit();
		
		String userName = pref.getString("username", null);
		String key = "rh"+Build.MANUFACTURER;
		// If encryption or serialization fails, the error is only logged, and the favorites string
		// committed above still stands and is uploaded.
		try {
			edit.putString("cacheFavorites", EncryptUtils.encrypt(userName, key, SerializationUtils.serialize(stationList)));
			edit.commit();
		} catch (GeneralSecurityException | IOException e) {
			Logger.error(applicationContext, "PrefCommons", e.getMessage(), e);
		}
		
		uploadFavorites(applicationContext, pref, strFavorites);
	}

	/**
	 * Each entry must be numeric or Integer.valueOf throws. The POST runs on the shared
	 * thread-pool executor, so this method returns before the upload finishes.
	 */
	private static void uploadFavorites(Context applicationContext, SharedPreferences pref, String strFavorites) {
		List<String> favoriteList = new ArrayList<>(Arrays.asList(strFavorites.split(",")));
		favoriteList.remove("");
		List<Integer> favoritesIds = new ArrayList<>();
		for (String id : favoriteList) {
			favoritesIds.add(Integer.valueOf(id));
		}
		FavoritesList favoritesList = FavoritesList.builder().favoritesIds(favoritesIds).build();
		OkHttpHandler<Page<Station>> okHttpHandler = new OkHttpHandler<Page<Station>>(applicationContext, pref,
				new PrefCommons.UpdateUploadFavorites(applicationContext), new TypeReference<Page<Station>>(){}, Page.class);
		okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				OkHttpParams.
				builder().
				method(Method.POST).
				url("https://api.stations-app.example/v1/user/favorites").
				postBody(favoritesList).
				isAuth(true).
				build()
				);
	}

	/**
	 * Upload callback that overwrites "cacheFavorites" with the returned page's content, encrypted
	 * as in updateFavorite, so the cache follows the server's answer.
	 */
	private static class UpdateUploadFavorites implements UpdateUI<Page<Station>> {
		
		private Context applicationContext;

		public UpdateUploadFavorites(Context applicationContext) {
			this.applicationContext = applicationContext;
		}

		@Override
		public void update(Page<Station> stationPage) {
			Logger.info("UpdateUploadFavorites", "UpdateList.update(), stationPage="+SerializationUtils.serializeSafe(applicationContext, stationPage));
			
			SharedPreferences sharedPref = applicationContext.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();
			String userName = sharedPref.getString("username", null);
			String key = "rh"+Build.MANUFACTURER;
			try {
				edit.putString("cacheFavorites", EncryptUtils.encrypt(userName, key, SerializationUtils.serialize(stationPage.getContent())));
				edit.commit();
			} catch (GeneralSecurityException | IOException e) {
				Logger.error(applicationContext, "UpdateUploadFavorites", e.getMessage(), e);
			}
		}

		@Override
		public Handler getHandler() {
			return null;
		}

		@Override
		public Context getApplicationContext() {
			return null;
		}
	}
}

/*
 * Persists the gift-location list as Gson JSON in shared preferences under GIFT_LOCATION_JSON.
 * Each operation loads the whole list, changes it and writes it back. A refresh from the server
 * keeps the per-gift zone-entry flags and times from the cached copy. It also clears the saved
 * chosen gift when no new entry matches it, and raises shouldFilter.
 */
package com.dorledor.global.helpers;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationData;
import com.dorledor.global.datas.giftLocationDatas.GiftLocationsParentData;
import com.dorledor.global.utils.SharedPreferenceHelper;

public class GiftHelper {

	/**
	 * Set true after every update; nothing in this class sets it back to false.
	 */
	public static boolean shouldFilter = false;

	public static void updateGiftData(Context cxt, String newData) {
		GiftLocationsParentData oldDataList = loadGiftData(cxt);
		// With nothing cached, the raw server string is stored as is, without a merge.
		if(oldDataList == null){
			SharedPreferenceHelper.storeStringInPreference(cxt,
					"GIFT_LOCATION_JSON", newData);
			shouldFilter = true;
		} else{
			GiftLocationsParentData newDataList = parseGiftLocationsFromJson(newData);
			// This starts true and is cleared only inside the outer loop, so with an empty cached
			// list it stays true even when the chosen gift is present.
			boolean chosenGiftMissingFromNewData = true;
			String giftLocationId = SharedPreferenceHelper.loadStringFromPreference(cxt,"GIFT_LOCATION_ID");
			for (int i = 0; i < oldDataList.getData().size(); i++) {
				for (int j = 0; j < newDataList.getData().size(); j++) {
					// Matching is by id across every old/new pair, so zone flags and enter times
					// move from the cached copy onto the refreshed entry.
					if(oldDataList.getData().get(i).getId().equals(newDataList.getData().get(j).getId())){
						boolean oldGiftZoneState = oldDataList.getData().get(i).isEnteredGiftZone();
						boolean oldGiftCheckInZoneState = oldDataList.getData().get(i).isEnteredGiftCheckInZone();
						newDataList.getData().get(j).setEnteredGiftZone(oldGiftZoneState);
						newDataList.getData().get(j).setEnteredGiftCheckInZone(oldGiftCheckInZoneState);
						newDataList.getData().get(j).setGiftCheckInZoneEnterTime(oldDataList.getData().get(i).getGiftCheckInZoneEnterTime());
						newDataList.getData().get(j).setGiftZoneEnterTime(oldDataList.getData().get(i).getGiftZoneEnterTime());
					}
					if(newDataList.getData().get(j).getId().equals(giftLocationId))
						chosenGiftMissingFromNewData = false;
				}
			}

			if(chosenGiftMissingFromNewData){ //If cached or currently chosen gift is deleted on backend, reset its values
				SharedPreferenceHelper.storeIntInPreference(cxt,"GIFT_ZONE_TYPE", 0);
				SharedPreferenceHelper.storeStringInPreference(cxt,"GIFT_LOCATION_ID", "");
				SharedPreferenceHelper.storeIntInPreference(cxt,"CHOSEN_GIFT_POSITION_IN_LIST", -1);
			}
			storeGiftData(cxt, newDataList);
			shouldFilter = true;
		}
	}
	
	/**
	 * Clears both entered flags but keeps the enter times. With nothing cached it writes null,
	 * which Gson serializes as "null".
	 */
	public static void reset(Context cxt){
		GiftLocationsParentData dataList = loadGiftData(cxt);
		if(dataList != null){
			for (int i = 0; i < dataList.getData().size(); i++) {
				dataList.getData().get(i).setEnteredGiftCheckInZone(false);
				dataList.getData().get(i).setEnteredGiftZone(false);
			}
		}
		storeGiftData(cxt, dataList);
	}

	public static void storeGiftData(Context context, GiftLocationsParentData data) {
		SharedPreferenceHelper.storeStringInPreference(context,
				"GIFT_LOCATION_JSON", parseGiftLocationsToJson(data));
	}

	public static GiftLocationsParentData loadGiftData(Context context) {
		String json = "";
		// A null context leaves the JSON empty, and Gson then returns null.
		if (context != null)
			json = SharedPreferenceHelper.loadStringFromPreference(context,
					"GIFT_LOCATION_JSON");
		return parseGiftLocationsFromJson(json);
	}

	public static void notifyGiftDataChanged(Context context) {
		// The action is scoped by package name plus ".REFRESH_GIFT_DATA".
		if (context != null)
			context.sendBroadcast(new Intent(context.getPackageName()
					+ ".REFRESH_GIFT_DATA"));
	}

	private static GiftLocationsParentData parseGiftLocationsFromJson(
			String myJson) {
		GiftLocationsParentData obj = null;
		// Any parse error is printed and null is returned.
		try {
			Gson gson = new Gson();
			obj = gson.fromJson(myJson, GiftLocationsParentData.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	private static String parseGiftLocationsToJson(GiftLocationsParentData data) {
		String json = null;
		try {
			Gson gson = new Gson();
			json = gson.toJson(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;
	}

	public static GiftLocationData getLocationById(Context context, String id){
		GiftLocationsParentData dataList = loadGiftData(context);

		if (dataList != null && dataList.getData()!=null) {
			for (GiftLocationData location : dataList.getData()) {
				// This is a linear search that returns the first entry with an equal id.
				if (location.getId().equals(id))
					return location;
			}
		}

		return null;
	}

	public static void removeLocationById(Context context, String id){
		GiftLocationsParentData dataList = loadGiftData(context);

		if (dataList != null && dataList.getData()!=null)
			for (GiftLocationData location : dataList.getData()) {
				if (location.getId().equals(id)) {
					// The break is required: removing during the for-each would throw
					// ConcurrentModificationException on the next iteration.
					dataList.getData().remove(location);
					break;
				}
			}
		// The list is rewritten even when no id matched or nothing was cached.
		storeGiftData(context, dataList);
	}
}

/*
 * Saves and loads the single app state object in private shared preferences under one key, as a
 * JSON string. One editor is taken at construction and reused for every save.
 */
package com.solbetia.iyeah.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbetia.iyeah.R;
import com.solbetia.iyeah.model.ISexData;

public class ISexDataManager {

    Context context;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    public ISexDataManager(Context context) {
        this.context = context;
        this.sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = sharedPref.edit();
    }

    public void saveISexData(ISexData isexData) {
        String isexDataString = JsonUtils.objectToJSON(isexData);
        editor.putString("ISexData", isexDataString);
        // commit writes synchronously, so the data is stored before saveISexData returns.
        editor.commit();
    }

    public ISexData loadISexData() {

        ISexData isexData = new ISexData();
        // A missing key reads as an empty string, which leaves the fresh default object with setup
        // false and empty lists.
        String isexDataString = sharedPref.getString("ISexData", "");
        if (!isexDataString.equals(""))
            isexData = JsonUtils.jsonToISexData(isexDataString);
        return isexData;
    }
}

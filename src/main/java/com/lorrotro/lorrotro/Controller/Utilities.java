package com.lorrotro.lorrotro.Controller;

import android.content.ContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    /**
     * Reads <token>/config.json under tokenFilesPath. A file that can't be read or parsed gives an
     * empty object, never null.
     */
    public static JSONObject getConfigJSON(String currentToken, File tokenFilesPath, ContextWrapper c) {
        try {
            return new JSONObject(Util.readStringFromStream(
                    new FileInputStream(new File(tokenFilesPath, currentToken + "/config.json")), "UTF-8"));
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }
}

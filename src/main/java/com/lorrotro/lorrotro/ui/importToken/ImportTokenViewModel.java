/*
 * Holds a loading code and exposes it as LiveData text, which ImportTokenFragment observes for its
 * label.
 */
package com.lorrotro.lorrotro.ui.importToken;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Map;

public class ImportTokenViewModel extends ViewModel {
    private MutableLiveData<String> mText;
    private Map<String, AsyncTask> asyncTasks;
    private String loading_code;
    public ImportTokenViewModel() {
        mText = new MutableLiveData<>();
        // Starts with loading_code, which is still null here; setLoading_code updates mText.
        mText.setValue(getLoading_code());
    }

    public LiveData<String> getText() {
        return mText;
    }

    public String getLoading_code() {
        return loading_code;
    }

    /**
     * Stores the code and pushes it to observers; setValue must be called on the main thread.
     */
    public void setLoading_code(String loading_code) {
        this.loading_code = loading_code;
        mText.setValue(loading_code);
    }
}

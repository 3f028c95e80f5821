/*
 * Holds the scan screen's heading as LiveData, starting at "Scan QR", which ScanTokenFragment
 * observes to set its text.
 */
package com.lorrotro.lorrotro.ui.scanToken;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ScanTokenViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ScanTokenViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Scan QR");
    }

    public LiveData<String> getText() {
        return mText;
    }
}

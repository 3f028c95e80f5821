/*
 * Holds the token screen's text_token message, which starts as a fixed placeholder; nothing here
 * changes it afterward.
 */
package com.lorrotro.lorrotro.ui.token;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TokenViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TokenViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Initialization Required");
    }

    public LiveData<String> getText() {
        return mText;
    }
}

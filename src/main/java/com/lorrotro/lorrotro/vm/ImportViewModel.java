/*
 * ViewModel with no state or behaviour of its own.
 */
package com.lorrotro.lorrotro.vm;

import androidx.lifecycle.ViewModel;

public class ImportViewModel extends ViewModel {

    public ImportViewModel() {

    }

}

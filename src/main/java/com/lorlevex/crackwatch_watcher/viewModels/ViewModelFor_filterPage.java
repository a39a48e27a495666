/*
 * ViewModel holding filter-page state in public fields, with no logic of its own.
 */
package com.lorlevex.crackwatch_watcher.viewModels;

import androidx.lifecycle.ViewModel;

public class ViewModelFor_filterPage extends ViewModel {
    public ViewModelFor_filterPage() {
    }

    /**
     * Starts true, and no code in this class ever resets it.
     */
    public boolean firstRun = true;
    public String old_Url;
    public String currentIsAAA, currentIsCracked, currentIsReleased, currentSortBy;
    public String oldIsAAA, oldIsCracked, oldIsReleased, oldSortBy;


}

package com.lorlevex.crackwatch_watcher.viewModels;

import androidx.lifecycle.ViewModel;

public class ViewModelFor_setPushFilter extends ViewModel {
    /**
     * Indicates whether or not the old values (isReleased, isCracked, sortBy etc...) should be used when 'back' press occurred.
     */
    public Boolean UseOldValuesWhenBackButton;

    public volatile String new_Url;

    public String old_Url;
    public String currentIsAAA, currentIsCracked, currentIsReleased, currentSortBy;
    public String oldIsAAA, oldIsCracked, oldIsReleased, oldSortBy;

    /**
     * dialog msg shown to the user on this dialog
     */
    public String dialogMsg_notification_set;

    /**
     * true until the screen has been set up once.
     */
    public Boolean firstRun = UseOldValuesWhenBackButton = true;
}

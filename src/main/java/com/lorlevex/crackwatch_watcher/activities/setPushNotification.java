/*
 * Lets the user turn a content alert on or off and choose its filters (AAA, released and cracked,
 * each true, false or any) and its sort order. The radio listeners write each choice to CWRPrefs
 * as soon as it changes. onCreate snapshots the stored values into the view model, checks whether
 * the existing alert has expired or been suspended, and restores the switch and radio buttons from
 * the stored values. The apply button builds a URL from the stored preferences and, unless it
 * matches the saved one, activates the alert through fetchDataWorker; for non-upgraded users this
 * also needs a network connection and may need a rewarded video. The cancel button writes the
 * snapshot back when UseOldValuesWhenBackButton is set, then closes the screen.
 */
package com.lorlevex.crackwatch_watcher.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.models.PushNotification;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;
import com.lorlevex.crackwatch_watcher.models.myRewardedVideo;
import com.lorlevex.crackwatch_watcher.models.myUtils;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_setPushFilter;

public class setPushNotification extends AppCompatActivity {

    /**
     * Holds the old and current filter values, the old and new URLs and the flags that steer apply
     * and cancel; since it comes from ViewModelProviders it outlives a configuration change, which
     * lets firstRun tell a fresh start from a recreation.
     */
    private ViewModelFor_setPushFilter viewModel;
    private Switch enableAlertSwitch;
    /**
     * Package-private groups for the three true/false/any filters and the sort order; the
     * listeners set in onCreate write each checked change straight into CWRPrefs.
     */
    RadioGroup isAAA_group, isReleased_group, isCracked_group, sortBy_group;
    public static volatile boolean comingFromRewardActivity = false;

    /**
     * Re-reads all four groups and writes the matching keys, the same mapping the listeners use,
     * so the stored preferences match the screen just before btnApplyClick builds the URL from
     * them.
     */
    private void UpdatePrefAccordingToSelection(){
        //update preferences according to radio buttons state
        switch (isAAA_group.getCheckedRadioButtonId()){
            case R.id.isAAA_true:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_true));
                break;
            }
            case R.id.isAAA_false:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_false));
                break;
            }
            // getCheckedRadioButtonId returns -1 when nothing is checked, so having no selection
            // is stored as the any key, the same as checking the any button.
            default:
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_any));
        }
        switch (isReleased_group.getCheckedRadioButtonId()){
            case R.id.isReleased_true:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_true));
                break;
            }
            case R.id.isReleased_false:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_false));
                break;
            }
            default:
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_any));
        }
        switch (isCracked_group.getCheckedRadioButtonId()){

            case R.id.isCracked_true:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_true));
                break;
            }
            case R.id.isCracked_false:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_false));
                break;
            }
            default:
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_any));
        }
        // Unlike the filter groups there is no default branch: with no sort button checked, the
        // stored sort key is left as it was.
        switch (sortBy_group.getCheckedRadioButtonId()){
            case R.id.sortBy_crackDate:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_sortBy_push),getString(R.string.CWR_key_crackDate));
                break;
            }
            case R.id.sortBy_releaseDate:{
                CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_sortBy_push),getString(R.string.CWR_key_releaseDate));
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setpushnotification_layout);

        // Scoped to this activity; the same instance comes back after a rotation, so its fields
        // carry the snapshot across recreations.
        viewModel = ViewModelProviders.of(this).get(ViewModelFor_setPushFilter.class);

        ActionBar ab = getSupportActionBar();
        if(ab !=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The bar is set up for up navigation but then hidden, so no up arrow shows on this
            // screen.
            ab.hide();
        }

        enableAlertSwitch = findViewById(R.id.ActivateAlert);

        isAAA_group = findViewById(R.id.isAAA_group);
        isReleased_group = findViewById(R.id.isReleased_group);
        isCracked_group = findViewById(R.id.isCracked_group);
        sortBy_group = findViewById(R.id.sortBy_group);

        // Shows the alert options only while the switch is on; this listener runs only when the
        // checked state changes, which is why onCreate also sets the layout visibility by hand
        // after restoring the switch.
        enableAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int visibility = isChecked? View.VISIBLE : View.GONE;
                LinearLayout alert_layout = findViewById(R.id.alert_LinearLayout);
                alert_layout.setVisibility(visibility);
            }
        });


        // Each filter group saves its choice the moment it changes, without waiting for apply;
        // these listeners are attached before the buttons are restored below, so the restore
        // itself also writes values back to CWRPrefs.
        isAAA_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //checkedId is the id of the selected radio button in the group
                switch (checkedId){
                    case R.id.isAAA_true:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_true));
                        break;
                    }
                    case R.id.isAAA_false:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_false));
                        break;
                    }
                    default:
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isAAA_push),getString(R.string.CWR_key_any));
                }
            }
        });

        isReleased_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.isReleased_true:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_true));
                        break;
                    }
                    case R.id.isReleased_false:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_false));
                        break;
                    }
                    default:
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isReleased_push),getString(R.string.CWR_key_any));
                }
            }
        });

        isCracked_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){

                    case R.id.isCracked_true:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_true));
                        break;
                    }
                    case R.id.isCracked_false:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_false));
                        break;
                    }
                    default:
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_isCracked_push),getString(R.string.CWR_key_any));
                }
            }
        });

        // Only the two known sort buttons are handled; any other id writes nothing.
        sortBy_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.sortBy_crackDate:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_sortBy_push),getString(R.string.CWR_key_crackDate));
                        break;
                    }
                    case R.id.sortBy_releaseDate:{
                        CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.prefKey_sortBy_push),getString(R.string.CWR_key_releaseDate));
                        break;
                    }
                }
            }
        });
        // On first creation, the old snapshot used by cancel and the current values are both read
        // from CWRPrefs, along with the saved URL that btnApplyClick compares against; a
        // recreation refreshes only the current values, so the snapshot still holds what was
        // stored when the screen first opened.
        if (viewModel.firstRun) {

            viewModel.old_Url = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_finalUrl_push));
            viewModel.currentIsAAA = viewModel.oldIsAAA  = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isAAA_push));
            viewModel.currentIsReleased = viewModel.oldIsReleased  = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isReleased_push));
            viewModel.currentIsCracked = viewModel.oldIsCracked  = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isCracked_push));
            viewModel.currentSortBy = viewModel.oldSortBy  = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_sortBy_push));
        } else {//resume previously chosen parameters
            viewModel.currentIsAAA = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isAAA_push));
            viewModel.currentIsReleased = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isReleased_push));
            viewModel.currentIsCracked = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isCracked_push));
            viewModel.currentSortBy = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_sortBy_push));
        }


        Billing.billing(this).rewVideoWatched = false;


        //check whether the alert has expired or was suspended
        switch (fetchDataWorker.isAlertDateValid(this)){
            // An expired alert offers renewal; choosing SUSPEND suspends the alerts, dismisses the
            // dialog and closes this screen.
            case EXPIRED:{
                Log.d("myALERT","alert was expired");

                //offer to renew the alerts, otherwise suspend them
                myUtils.get().AlertMessage_customEventsAndButtons(this,
                        "RENEW", "SUSPEND",
                        getString(R.string.dialog_alertactivity_alert_expired),
                        new DialogInterface.OnClickListener() { //left button (renew)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.renewAllAlerts(setPushNotification.this,null);
                            }
                        }, new DialogInterface.OnClickListener() {//right button
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchDataWorker.suspendAlerts(setPushNotification.this);
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
            }
            // A suspended alert gets the same renewal offer with a second button labelled BACK,
            // which also suspends the alerts, dismisses the dialog and closes the screen.
            case SUSPENDED:{
                Log.d("myALERT","alert was suspended");
                Log.d("myALERT","alert was expired");
                myUtils.get().AlertMessage_customEventsAndButtons(this,
                        "RENEW", "BACK",
                        getString(R.string.dialog_alertactivity_alert_expired),
                        new DialogInterface.OnClickListener() { //left button (renew)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.renewAllAlerts(setPushNotification.this,null);
                            }
                        }, new DialogInterface.OnClickListener() {//right button
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchDataWorker.suspendAlerts(setPushNotification.this);
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
            }

            // ERROR has no break and falls through into NOT_SET, so in both cases the code only
            // logs and lets the screen open normally.
            case ERROR:
                Log.d("myALERT","alert was error or fall through previous");
            case NOT_SET:{
                Log.d("myALERT","alert was not set or fall through from previous");
                break;
            }
            // VALID is the last case, so its missing break has no effect.
            case VALID:{
                Log.d("myALERT","alert was valid");
            }

        }

        // The switch starts from whether a content alert is currently set, not from a stored
        // preference.
        enableAlertSwitch.setChecked(fetchDataWorker.isContentAlertSet(this));
        LinearLayout alert_layout = findViewById(R.id.alert_LinearLayout);
        // Set explicitly because setChecked does not call the listener when the state does not
        // change: for example, false on a switch that was not checked leaves the listener silent,
        // and the layout would keep its layout-file visibility.
        alert_layout.setVisibility(enableAlertSwitch.isChecked() ? View.VISIBLE : View.GONE);

        RadioButton isAAA_true = findViewById(R.id.isAAA_true);
        RadioButton isAAA_false = findViewById(R.id.isAAA_false);
        RadioButton isAAA_any =findViewById(R.id.isAAA_any);
        String isAAA_true_string =  getString(R.string.CWR_key_true);
        String isAAA_false_string =  getString(R.string.CWR_key_false);
        String isAAA_any_string =  getString(R.string.CWR_key_any);
        // The stored string is matched against the true and false keys, and anything else counts
        // as any; checking a button here fires the group listener, so an unrecognised stored value
        // gets rewritten as the any key. The stored value must be non-null, since equals is called
        // on it.
        if(viewModel.currentIsAAA.equals(isAAA_true_string)) isAAA_true.setChecked(true);
        else if(viewModel.currentIsAAA.equals(isAAA_false_string)) isAAA_false.setChecked(true);
        else isAAA_any.setChecked(true);

        RadioButton isReleased_true = findViewById(R.id.isReleased_true);
        RadioButton isReleased_false = findViewById(R.id.isReleased_false);
        RadioButton isReleased_any =findViewById(R.id.isReleased_any);
        String isReleased_true_string =  getString(R.string.CWR_key_true);
        String isReleased_false_string =  getString(R.string.CWR_key_false);
        // Same three-way mapping for the released filter, with any as the fallback and the same
        // write-back through the listener.
        if(viewModel.currentIsReleased.equals(isReleased_true_string)) isReleased_true.setChecked(true);
        else if(viewModel.currentIsReleased.equals(isReleased_false_string)) isReleased_false.setChecked(true);
        else isReleased_any.setChecked(true);
        
        RadioButton isCracked_true = findViewById(R.id.isCracked_true);
        RadioButton isCracked_false = findViewById(R.id.isCracked_false);
        RadioButton isCracked_any = findViewById(R.id.isCracked_any);
        String isCracked_true_string =  getString(R.string.CWR_key_true);
        String isCracked_false_string =  getString(R.string.CWR_key_false);
        // Same mapping again for the cracked filter.
        if(viewModel.currentIsCracked.equals(isCracked_true_string)) isCracked_true.setChecked(true);
        else if(viewModel.currentIsCracked.equals(isCracked_false_string)) isCracked_false.setChecked(true);
        else isCracked_any.setChecked(true);
        
        RadioButton sortBy_releaseDate = findViewById(R.id.sortBy_releaseDate);
        RadioButton sortBy_crackDate = findViewById(R.id.sortBy_crackDate);
        // Only the release-date key is matched; any other stored value checks crackDate, which the
        // listener then stores as the crack-date key.
        if(viewModel.currentSortBy.equals(getString(R.string.CWR_key_releaseDate)))
            sortBy_releaseDate.setChecked(true);
        else
            sortBy_crackDate.setChecked(true);

        Button btnCancel = findViewById(R.id.btnCancel);

            // The tutorial is considered only on first creation, not after a rotation; a null
            // stored value means the user opted out in showTutorialDialog.
            if(viewModel.firstRun ) {
                // the tutorial dialog is shown only on the first run, until the user opts out
                String showTutorialDialog = (String) CWRPrefs.getInstance(setPushNotification.this).getPrefValue(getString(R.string.tutorial_CWRkey_dialog_alert_activity_01));
                if(showTutorialDialog != null) showTutorialDialog();
            }

            // Cleared last so a later recreation keeps the snapshot and skips the tutorial check.
            viewModel.firstRun = false;

    }

    /**
     * Shows the tutorial text with one checkbox; if the box is ticked when the button is pressed,
     * null is stored under the tutorial key, and onCreate then skips the dialog from then on.
     */
    private void showTutorialDialog(){
        // A one-element array, so that the two anonymous listeners can share a flag that changes:
        // the checkbox listener writes it and the button listener reads it.
        final boolean [] neverShowAgain = {false};

        myUtils.get().AlertMessage_singleCheckBox(this,
                getString(R.string.tutorial_dialog_alert_activity_01),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(neverShowAgain[0]) {
                            //update preferences accordingly
                            CWRPrefs.getInstance(setPushNotification.this).setPrefValue(getString(R.string.tutorial_CWRkey_dialog_alert_activity_01),null);
                        }
                    }
                },
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        neverShowAgain[0] = isChecked;
                    }
                }
        );
    }

    /**
     * Activates the alert for viewModel.new_Url asynchronously; the first Runnable handles success
     * and the second handles failure, and of the two only the failure path leaves
     * UseOldValuesWhenBackButton true, so only then does cancel restore the snapshot.
     */
    void applyPushFilter(){
        fetchDataWorker.activateAlertAsync(this, viewModel.new_Url, new Runnable() {
            @Override
            public void run() {
                // The new alert is in place, so cancel must not roll the preferences back.
                viewModel.UseOldValuesWhenBackButton = false;

                //check if notifications are enabled by user
                if(!PushNotification.areNotificationsEnabled(setPushNotification.this))
                {
                    // When notifications are blocked the user is asked to allow them, and the
                    // confirmation dialog is not shown.
                    MainActivity.askForNotificationAllowance(setPushNotification.this);
                }else
                {
                    // Skips the confirmation when the activity is finishing, since this callback
                    // can arrive after the user has left the screen.
                    if(setPushNotification.this == null ||  setPushNotification.this.isFinishing()) return;
                    myUtils.get().AlertMessage_customEvents(
                            setPushNotification.this,
                            viewModel.dialogMsg_notification_set,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            }, null);
                }
            }
        },new Runnable() {
            @Override
            public void run() {
                // On failure the user is told the alert could not be saved, and cancel is armed to
                // restore the preferences captured when the screen first opened.
                myUtils.get().AlertMessage_simpleInfo(setPushNotification.this,getString(R.string.dialog_alertactivity_error_occurred_alert_could_not_be_saved));
                viewModel.UseOldValuesWhenBackButton = true;
            }
        });

    }
    /**
     * Shuts the content alert down and tells cancel not to roll the preferences back afterwards.
     */
    void cancelPushFilter(){
        fetchDataWorker.shutDownContentAlert(this);
        viewModel.UseOldValuesWhenBackButton = false;
    }
    /**
     * Apply button handler: with the switch off, it shuts the alert down; otherwise it saves the
     * radio state and builds the URL, then activates the alert. Upgraded users go straight to
     * activation; other users first need a network check and possibly a rewarded video.
     */
    public void btnApplyClick(View view)
    {

        // Stored before any async step because applyPushFilter's success callback reads the
        // confirmation text from the view model.
        viewModel.dialogMsg_notification_set = getString(R.string.dialog_alertactivity_notification_set);
        //if alert switch = off, so delete/cancel pending request
        if(!enableAlertSwitch.isChecked()){
            // The alert is already shut down before the dialog appears; its first button closes
            // the screen and its second only dismisses the dialog, and the alert stays off either
            // way.
            cancelPushFilter();
            myUtils.get().AlertMessage_customEvents(setPushNotification.this,
                    getString(R.string.dialog_alertactivity_alert_canceled),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        // Must run first because BuildURLFromCWRPrefs below reads the stored preferences, not the
        // view model or the radio buttons.
        UpdatePrefAccordingToSelection();
        viewModel.new_Url =CWRPrefs.BuildURLFromCWRPrefs(getApplicationContext(),0,false);
        // A null old_Url skips this check; an identical URL means nothing changed, so the user is
        // told the alert is already saved and nothing is activated.
        if(viewModel.old_Url!=null  &&  viewModel.old_Url.equals(viewModel.new_Url )) {
            myUtils.get().AlertMessage_customEvents(setPushNotification.this,
                    getString(R.string.dialog_alertactivity_alert_already_saved),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
            return;
        }



        // Upgraded users activate directly, with no network check and no video.
        if(Billing.billing(this).checkIfUpgraded() == Billing.UPGRADE_STATUS.VALID){
            applyPushFilter();
        } else {

            // For non-upgraded users, no network connection means an info message and an early
            // return.
            if(!myUtils.get().checkIfNetworkAvailable(this))
            {
                myUtils.get().AlertMessage_simpleInfo(this,getString(R.string.dialog_internet_required));
                return;
            } else {
                String dialogMsg = getString(R.string.dialog_alertactivity_before_reward_video);
                // dialogMsg starts as the pre-video text and is replaced only when the alert is
                // invalid.
                switch (fetchDataWorker.isRewardedVideoNeeded(this)) {

                    // No break: InvalidAlert swaps in the expired message and falls into
                    // NoKarmaPoints, so both cases offer the rewarded video before activation.
                    case InvalidAlert:
                        dialogMsg = getString(R.string.dialog_alertactivity_alert_expired);
                    case NoKarmaPoints: {
                        myUtils.get().AlertMessage_customEvents(setPushNotification.this,
                                dialogMsg,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The video is started from the dialog's first button, and
                                        // its callback decides the outcome: Error shows the
                                        // message passed back, YouAintGetAything reports that the
                                        // alert could not be set, and RewardIsWorth activates the
                                        // alert.
                                        myRewardedVideo.getInstance(setPushNotification.this).showVideo(
                                                new myRewardedVideo.myRewardCallBack() {
                                                    @Override
                                                    public void adCallBack(myRewardedVideo.myREWARDEDVIDEO_MESSAGE rewardResultMsg, String msg) {
                                                        switch (rewardResultMsg) {
                                                            case Error: {
                                                                myUtils.get().AlertMessage_simpleInfo(setPushNotification.this, msg);
                                                                break;
                                                            }
                                                            case YouAintGetAything: {
                                                                myUtils.get().AlertMessage_simpleInfo(setPushNotification.this,
                                                                        getString(R.string.dialog_alertactivity_alert_could_not_be_set));
                                                                break;
                                                            }
                                                            case RewardIsWorth: {
                                                                applyPushFilter();
                                                                break;
                                                            }

                                                        }
                                                    }
                                                });
                                        // The dialog is dismissed as soon as the video is
                                        // requested; activation waits for the reward callback.
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        break;
                    }
                    // YouCanEnter activates without a video; as the last case, its missing break
                    // has no effect.
                    case YouCanEnter:
                        applyPushFilter();
                }
            }
        }
    }

    /**
     * Cancel button handler: when UseOldValuesWhenBackButton is set, as applyPushFilter's failure
     * path leaves it, it writes the values captured on first creation back to CWRPrefs, then
     * closes the screen.
     */
    public void btnCancelClick(View view)
    {
       if(viewModel.UseOldValuesWhenBackButton){ //restore the old preferences if needed
           // The saved URL key is restored along with the four filter keys, all from values read
           // when the screen was first created.
           CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_finalUrl_push),viewModel.old_Url);
           CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isAAA_push),viewModel.oldIsAAA);
           CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isReleased_push),viewModel.oldIsReleased);
           CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isCracked_push),viewModel.oldIsCracked);
           CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_sortBy_push),viewModel.oldSortBy);
           // Re-syncs the switch with whether a content alert is still set.
           enableAlertSwitch.setChecked(fetchDataWorker.isContentAlertSet(this));
       }
        finish();
    }
}

/*
 * Runs the settings screen: onCreate reads the stored image-download mode, notification mode and
 * image-cache limit through CWRPrefs and shows them in radio buttons, a switch and a seekbar. It
 * also checks the upgrade state through Billing. Radio choices are written back to CWRPrefs as
 * soon as they change. The cache limit is saved only by btnCustomBackClick, which reads the
 * limitCache widget fields that onCreate assigned. The other public handlers start the upgrade
 * purchase, clear the image cache after a confirmation, and shut down alerts chosen from the ones
 * fetchDataWorker has stored; every handler relies on onCreate having already looked up its views.
 */
package com.lorlevex.crackwatch_watcher.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.BillingOnInitFinishedListener;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.models.cacheImagesProvider;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;
import com.lorlevex.crackwatch_watcher.models.myUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class Settings extends AppCompatActivity {



    /**
     * Assigned in onCreate and read later by btnCustomBackClick; the seekbar progress is a size in
     * MB, which btnCustomBackClick converts to bytes before saving.
     */
    SeekBar limitCacheSeekbar;
    Switch limitCacheSwitch;
    TextView limitCacheTextView;

    /**
     * Must be assigned before UpdateStatusOfCacheBtn is first called, which is why onCreate looks
     * it up just before calling that method.
     */
    private Button btnClearImagesCache;

    /**
     * Enables the button only when cacheImagesProvider reports cached images and switches its
     * label to match, so the clear action cannot be started on an empty cache; called at startup
     * and again after every clear attempt.
     */
    private void UpdateStatusOfCacheBtn() {
        boolean doCacheImagesExist = cacheImagesProvider.doCacheImagesExist(this);
        btnClearImagesCache.setEnabled(doCacheImagesExist);
        btnClearImagesCache.setText(getString(doCacheImagesExist? R.string.ui_images_cache_to_clear : R.string.ui_images_cache_empty));
    }

    /**
     * Refers to the same view (R.id.btnTestIap) that onCreate later also fetches as btnDebug.
     */
    private Button btnDebugConsume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        btnDebugConsume = (Button) findViewById(R.id.btnTestIap);
        // Hidden from the start, so the debug listener attached to the same view further down has
        // no visible button to be tapped from.
        btnDebugConsume.setVisibility(View.INVISIBLE);

        //standardToolbarStuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.settingsToolbar);
        // This first toolbar becomes the action bar titled SETTINGS with no up arrow; near the end
        // of onCreate another toolbar replaces it.
        this.setSupportActionBar(toolbar);
        ActionBar ab = this.getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setTitle("SETTINGS");
            ab.show();
        }

        RadioButton radioButton_Wifi = (RadioButton) findViewById(R.id.ImagesRadioButton_onlyWifi);
        RadioButton radioButton_always = (RadioButton) findViewById(R.id.ImagesRadioButton_anyInternet);
        RadioButton radioButton_never = (RadioButton) findViewById(R.id.ImagesRadioButton_never);
        RadioButton radioButton_notifications_always = (RadioButton) findViewById(R.id.settings_radioButton_notifications_always);
        RadioButton radioButton_notifications_iffound = (RadioButton) findViewById(R.id.settings_radioButton_notifications_iffound);
        btnClearImagesCache = (Button) findViewById(R.id.btnSettingsClearImagesCache);
        // Run right after the lookup so the button state reflects the cache before the user sees
        // the screen.
        UpdateStatusOfCacheBtn();
        Button btnPurchase = (Button)findViewById(R.id.btnRemoveAds);
        Button btnDebug = (Button)findViewById(R.id.btnTestIap);
        // The stored mode is compared against the three known key strings; if it matches none of
        // them, no image radio button is checked.
        String imgDownloadMode = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_images_download));
        if(imgDownloadMode.equals(getString(R.string.CWR_key_images_never)))
            radioButton_never.setChecked(true);
        else if(imgDownloadMode.equals(getString(R.string.CWR_key_images_wifi)))
            radioButton_Wifi.setChecked(true);
        else if(imgDownloadMode.equals(getString(R.string.CWR_key_images_always)))
            radioButton_always.setChecked(true);

        // Only two notification modes are recognised; any other stored value leaves both radio
        // buttons unchecked.
        String notificationMode = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_settings_notify_when));
        if(notificationMode.equals(getString(R.string.CWR_key_notify_always)))
            radioButton_notifications_always.setChecked(true);
        else if(notificationMode.equals(getString(R.string.CWR_key_notify_iffound)))
            radioButton_notifications_iffound.setChecked(true);

        // Defaults to not upgraded. Without a network the billing check is skipped and an info
        // dialog is shown instead, and only a VALID upgrade status counts as upgraded.
        boolean upgraded = false;
        if(!myUtils.get().checkIfNetworkAvailable(this)){
            myUtils.get().AlertMessage_simpleInfo(this, getString(R.string.dialog_cwr_needs_internet_to_work, getString(R.string.appTitle)));
            upgraded=false;
        }else{
            if(Billing.billing(this).checkIfUpgraded()== Billing.UPGRADE_STATUS.VALID)
                upgraded=true;
            else
                upgraded=false;
        }

        // An upgraded user gets the purchase button relabelled and its click listener removed by
        // purchaseButtonDisabled; everyone else sees the upgrade text.
        if(upgraded)
            purchaseButtonDisabled(btnPurchase);
        else
            btnPurchase.setText(getString(R.string.upgradeText));

        //DEBUG
        btnDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks Billing to consume the purchased item; this is the listener attached to the
                // hidden btnTestIap view.
                Billing.billing(Settings.this).debugConsumeSKU(Settings.this);
            }
        });


        // The groups get their listeners only after the saved choices have been checked above, so
        // restoring the state does not write the same values back to CWRPrefs.
        RadioGroup CWR_master_radiogroup_downloadImages = (RadioGroup) findViewById(R.id.ImagesRadioGroup);
        RadioGroup CWR_master_radioGroup_notifications = (RadioGroup) findViewById(R.id.manageNotificationsGroup);

        CWR_master_radiogroup_downloadImages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each checked id is turned into its stored key string; any other id, including
                // the -1 a RadioGroup reports when its selection is cleared, writes nothing.
                switch (i){
                    case R.id.ImagesRadioButton_anyInternet:
                        CWRPrefs.getInstance(Settings.this).setPrefValue(getString(R.string.prefKey_images_download), getString(R.string.CWR_key_images_always));
                        break;
                    case R.id.ImagesRadioButton_onlyWifi:
                        CWRPrefs.getInstance(Settings.this).setPrefValue(getString(R.string.prefKey_images_download), getString(R.string.CWR_key_images_wifi));
                        break;
                    case R.id.ImagesRadioButton_never:
                        CWRPrefs.getInstance(Settings.this).setPrefValue(getString(R.string.prefKey_images_download), getString(R.string.CWR_key_images_never));
                        break;
                    default:
                        break;
                }
            }
        });

        CWR_master_radioGroup_notifications.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the two notification ids write a value; other ids fall through the switch
                // without changing the preference.
                switch (i){
                    case R.id.settings_radioButton_notifications_always:
                        CWRPrefs.getInstance(Settings.this).setPrefValue(getString(R.string.prefKey_settings_notify_when), getString(R.string.CWR_key_notify_always));
                        break;
                    case R.id.settings_radioButton_notifications_iffound:
                        CWRPrefs.getInstance(Settings.this).setPrefValue(getString(R.string.prefKey_settings_notify_when), getString(R.string.CWR_key_notify_iffound));
                        break;
                }
            }
        });


        limitCacheSeekbar = (SeekBar) findViewById(R.id.settings_seekbar);
        limitCacheTextView = (TextView) findViewById(R.id.settings_textview_forseekbar);
        limitCacheSwitch = (Switch) findViewById(R.id.settings_switch);
        //if its null is because it was never set.
        String cacheLimitValue = (String)CWRPrefs.getInstance(this).getPrefValue((getString(R.string.CWR_key_images_cache_limit_value)));

        limitCacheSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Mirrors the progress as a whole number of MB, for example progress 25 shows "25
                // MB"; Locale.US fixes the digit format regardless of the device locale.
                limitCacheTextView.setText(String.format(Locale.US, "%d MB", i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Switching on shows the seekbar and label and resets the progress, and switching off only
        // hides them; nothing is saved here because btnCustomBackClick reads the switch and
        // seekbar when leaving.
        limitCacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    limitCacheSeekbar.setVisibility(View.VISIBLE);
                    limitCacheTextView.setVisibility(View.VISIBLE);
                    limitCacheSeekbar.setProgress(10); // about a standard valued of 10 MB
                }else{
                    limitCacheSeekbar.setVisibility(View.INVISIBLE);
                    limitCacheTextView.setVisibility(View.INVISIBLE);
                }
            }
        });


        // Checking the switch here fires the listener above, which first sets progress to 10; the
        // stored value then overwrites it. Bytes are turned into whole MB with integer division,
        // for example "52428800" gives 50 and "15728639" gives 14.
        if(cacheLimitValue != null && !cacheLimitValue.equals("-1")){ // if its not -1 its true so you can check already.
            limitCacheSwitch.setChecked(true);
            limitCacheSeekbar.setVisibility(View.VISIBLE);
            limitCacheTextView.setVisibility(View.VISIBLE);
            try {
                limitCacheSeekbar.setProgress(Integer.parseInt(cacheLimitValue)/1024/1024); // its given in MB
            } catch (NumberFormatException e) {
                e.printStackTrace();
                limitCacheSeekbar.setProgress(0);
            }
        }else {
            // Hiding is done explicitly because setChecked(false) on a switch that is already off
            // does not call the listener.
            limitCacheSwitch.setChecked(false);
            limitCacheSeekbar.setVisibility(View.INVISIBLE);
            limitCacheTextView.setVisibility(View.INVISIBLE);
        }

        //end of seekbar stuff...

        //standardToolbarStuff
        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        // Replaces the SETTINGS toolbar set up at the top, so the toolbar with id mainToolbar ends
        // up as the action bar and shows the up arrow.
        this.setSupportActionBar(toolbar);
        ab = this.getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
        }
    }



    /**
     * Tries the upgrade purchase. It needs a network connection and a usable Billing service; when
     * billing is unavailable, it reconnects first and calls itself again with the same view once
     * the service reports AVAILABLE.
     */
    public void UpgradeButtonOnClick(final View v){
        final CharSequence IAP_debug[] = new CharSequence[]{
                getString(R.string.IAPUpgrade),
                getString(R.string.IAPDebug_item_canceled_old),
                getString(R.string.IAPDebug_item_unavailable_old)
        };
        boolean hasInternet = myUtils.get().checkIfNetworkAvailable(this);
        if(!hasInternet){
            myUtils.get().AlertMessage_simpleInfo(this, getString(R.string.dialog_internet_required));
            return;
        }

        if(!Billing.billing(this).isBillingAvailable()){

                Log.d("myBILLING","Billing service was unavailable");

                // The status is reset before reconnecting so that the callback below sees the
                // outcome of this new attempt; the callback branches on billingServiceStatus, not
                // on the bStatus it receives.
                Billing.billing(this).billingServiceStatus= Billing.BILLING_SERVICE_STATUS.NOT_INITIALIZED;
                Billing.billing(this).tryToConnectBillingService(new BillingOnInitFinishedListener() {
                    @Override
                    public void execute(Billing.UPGRADE_STATUS bStatus) {
                        Log.d("myBILLING","Billing service callabck on finish");
                        switch (Billing.billing(Settings.this).billingServiceStatus){
                            case FAILED:
                                Log.d("myBILLING","Billing service failed");
                                break;
                            case DISCONNECTED:
                                Log.d("myBILLING","Billing service disconnected");
                                break;
                            case NOT_INITIALIZED:
                                Log.d("myBILLING","Billing service not inizialized");
                                break;
                            case AVAILABLE:
                                // Retries the whole click path now that billing is up. FAILED,
                                // DISCONNECTED and NOT_INITIALIZED only log, so the user has to
                                // tap again.
                                UpgradeButtonOnClick(v);
                                Log.d("myBILLING","Billing service available");
                                break;
                        }
                    }
                });
                return;
        }

        // Billing shows a disclaimer before the purchase; the Runnable confirms the purchase and
        // disables the tapped view, which is therefore expected to be a Button.
        Billing.billing(this).PurchaseSKUWithDisclaimer(this, getString(R.string.IAPUpgrade), new Runnable() {
            @Override
            public void run() {
                myUtils.get().AlertMessage_simpleInfo(Settings.this, getString(R.string.dialogs_info_purchase_done));
                purchaseButtonDisabled((Button) v);
            }
        });



    }


    /**
     * Marks the button as already upgraded and removes its click listener.
     */
    private void purchaseButtonDisabled(Button btnPurchase) {
        btnPurchase.setText(getString(R.string.alreadyUpgraded));
        btnPurchase.setOnClickListener(null);
    }

    public void btnSettingsClearCacheClick(View view) {
        // before clearin giwll ask for confirmation of clearing
        final long cacheSize = cacheImagesProvider.getCacheImagesOccupancyInByte(this);
        // The confirmation shows the cache size in KB by integer division, for example 3,500,000
        // bytes is shown as 3417.
        myUtils.get().AlertMessage_customEventsAndButtons(this, "YES", "CANCEL", getString(R.string.dialog_settingactivity_before_clearing_cache, cacheSize/1024),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        int[] clearCacheOutcomes = cacheImagesProvider.clearImagesCache(Settings.this);
                        // Any failed deletion shows the error message with both counts; with no
                        // errors only the number of images cleared is reported.
                        if(clearCacheOutcomes[0]>0) { //0 = errors, 1 = totalFound.
                            myUtils.get().AlertMessage_simpleInfo(Settings.this, getString(R.string.dialog_settingsactivity_error_clearing_cache, clearCacheOutcomes[0], clearCacheOutcomes[1]));
                        }
                        else
                            myUtils.get().AlertMessage_simpleInfo(Settings.this, getString(R.string.dialog_settingsactivity_cache_cleared, clearCacheOutcomes[1]));

                        // Refreshed after either outcome, so the button becomes disabled once the
                        // cache is empty.
                        UpdateStatusOfCacheBtn();

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling only closes the dialog; the cache is left untouched.
                        dialogInterface.dismiss();
                    }
                }
        );
    }

    /**
     * This is the only place the cache limit is saved, so the switch and seekbar state is kept
     * only when the user leaves through this handler; the activity finishes on every path, some of
     * them only after a dialog is closed.
     */
    public void btnCustomBackClick(View view) {
        if(!limitCacheSwitch.isChecked()){
            // With the switch off, "-1" is stored, which onCreate reads back as no limit.
            CWRPrefs.getInstance(this).setPrefValue(getString(R.string.CWR_key_images_cache_limit_value), "-1");
            finish();
        }else {
            // The 1024L makes the multiplication use long, for example 50 MB becomes 52,428,800
            // bytes; a progress of 0 stores "0".
            final long newMaxValueInByteForLimitCache = limitCacheSeekbar.getProgress()*1024L*1024;
            CWRPrefs.getInstance(this).setPrefValue(getString(R.string.CWR_key_images_cache_limit_value), String.valueOf(newMaxValueInByteForLimitCache));
            //i need to check if the currentcache is bigger than it.
            final long currentCacheSize = cacheImagesProvider.getCacheImagesOccupancyInByte(this);
            //if the size of the cache right now is bigger than the one desired i will clear it.
            if(currentCacheSize > newMaxValueInByteForLimitCache){
                // When the cache already exceeds the new limit, the user is asked whether to clear
                // it. "YES" clears the whole image cache, not just the excess, and "NO" leaves it
                // and closes the screen.
                myUtils.get().AlertMessage_customEventsAndButtons(this, "YES", "NO", getString(R.string.dialog_settingsactivity_cache_bigger_than_limit_and_question), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //click on yes to clear.
                        int[] clearCacheOutcomes = cacheImagesProvider.clearImagesCache(Settings.this);
                        // The result dialog finishes the activity when its button is tapped, so
                        // the user sees the cleared count or the error count before leaving.
                        if(clearCacheOutcomes[0]==0)//0 = errors
                            myUtils.get().AlertMessage_customEvents(Settings.this, getString(R.string.dialog_settingsactivity_cache_cleared, clearCacheOutcomes[1]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }, null);
                        else
                            myUtils.get().AlertMessage_customEvents(Settings.this, getString(R.string.dialog_settingsactivity_error_clearing_cache, clearCacheOutcomes[0], clearCacheOutcomes[1]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }, null);

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Declining still saves the new limit, because the value was written
                        // before this dialog was shown.
                        finish();
                    }
                });
            }
            else
                finish();
        }
    }

    /**
     * Lists the alerts that are currently set, with the content alert first when fetchDataWorker
     * reports it and then the title of each cached single-game alert. It lets the user pick
     * several and shuts down the picked ones; when none are set, it only shows an info dialog.
     */
    public void btnClearNotificationsClick(View view) {
        //get all the notifications that i can possibly.
        ArrayList<CharSequence> listOfAlerts = new ArrayList<CharSequence>();
        // May return null, which is checked below; the alerts are grouped by alert type, and every
        // group contributes the titles it holds.
        ConcurrentHashMap<fetchDataWorker.ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap>> setSingleAlertsHashmap = fetchDataWorker.LoadSingleGamesCachedHashList(Settings.this);

        if(fetchDataWorker.isContentAlertSet(this))
            listOfAlerts.add(getString(R.string.dialog_settingsactivity_item_notification_content_alert));

        if(setSingleAlertsHashmap != null) {
            //need to add the one for single games
            for (ArrayList<ConcurrentHashMap> alertList : setSingleAlertsHashmap.values()) {
                for (ConcurrentHashMap alertGame : alertList) {
                    // Each cached alert is a map read with the rest_title key, and its title
                    // becomes the label shown in the dialog.
                    listOfAlerts.add( (alertGame.get(getString(R.string.rest_title)).toString())  );
                }
            }
        }

        if(listOfAlerts.size() == 0){
            myUtils.get().AlertMessage_simpleInfo(Settings.this, getString(R.string.dialog_no_alert_set));
            return;
        }
        // The labels and itemsBoolean are parallel arrays, so index n refers to the same alert in
        // both, and every item starts unchecked.
        final CharSequence[] arrayCharSequenceAlertsList = new CharSequence[listOfAlerts.size()];
        listOfAlerts.toArray(arrayCharSequenceAlertsList);
        final boolean[] itemsBoolean = new boolean[listOfAlerts.size()];
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        builder.setMultiChoiceItems(arrayCharSequenceAlertsList, itemsBoolean, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                // Records each toggle so that the positive button can see the final selection.
                itemsBoolean[i] = b;
            }
        }).setPositiveButton("SHUT DOWN SELECTED", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Each selected label is matched by text: the content-alert label shuts down the
                // content alert, and any other label is passed as the game title to
                // shutDownSpecificGameNotification.
                for(int n = 0; n<itemsBoolean.length; n++){
                    if(itemsBoolean[n]){
                        // i can fetch and shut it down.

                        if(arrayCharSequenceAlertsList[n].equals(getString(R.string.dialog_settingsactivity_item_notification_content_alert)))
                            fetchDataWorker.shutDownContentAlert(Settings.this);
                        else
                            fetchDataWorker.shutDownSpecificGameNotification(Settings.this, arrayCharSequenceAlertsList[n].toString());
                    }
                }
                // The confirmation appears even when nothing was selected, because the loop above
                // does not count shutdowns.
                myUtils.get().AlertMessage_simpleInfo(Settings.this, getString(R.string.dialog_settingsactivity_notifications_updated));
                dialogInterface.dismiss();
            }
        }).setNegativeButton("BACK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Going back closes the dialog without changing any alert.
                dialogInterface.dismiss();
            }
        });
        // Create Alert

        builder.create().show();
    }
}

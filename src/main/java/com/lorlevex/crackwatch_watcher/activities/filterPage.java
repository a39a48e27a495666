/*
 * Lets the user pick content filter options (AAA, released, cracked) and a sort order through
 * radio groups, writing each choice straight into CWRPrefs as soon as it changes. On the first
 * creation it saves the stored values in a retained view model, which fills in the buttons from
 * preferences. Apply leaves the written values in place, sets a static flag on MainActivity and
 * finishes. Cancel writes the saved snapshot back before finishing. The listeners are registered
 * before the buttons are checked, so the initial checks also pass through them.
 */
package com.lorlevex.crackwatch_watcher.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_filterPage;

public class filterPage extends AppCompatActivity
{
    /**
     * Holds the old* snapshot, the current* values and the firstRun flag. It outlives a recreation
     * such as a rotation, so the snapshot taken on first entry is not lost.
     */
    private ViewModelFor_filterPage viewModel;

    //methods
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filterpage_activity);
        // ViewModelProviders returns the same instance while this activity is only being
        // recreated, which is what lets firstRun stay false on later onCreate calls.
        viewModel = ViewModelProviders.of(this).get(ViewModelFor_filterPage.class);
        //Toolbar
        Toolbar toolbar = findViewById(R.id.filterToolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("CONTENT FILTER");
            actionBar.show();
        }

        // Each group maps one filter key to its radio buttons; every listener below writes a
        // string value for its key.
        RadioGroup RGisAAA = findViewById(R.id.isAAA_group_filter);
        RadioGroup RGisReleased = findViewById(R.id.isReleased_group_filter);
        RadioGroup RGisCracked = findViewById(R.id.isCracked_group_filter);
        RadioGroup RGsortBy = findViewById(R.id.sortBy_group_filter);

        //check listeners
        RGisAAA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                // i is the id of the newly checked button, or -1 if the group was cleared.
                switch(i)
                {
                    case R.id.isAAA_true_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isAAA_filter), getString(R.string.CWR_key_true));
                        break;

                    case R.id.isAAA_false_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isAAA_filter), getString(R.string.CWR_key_false));
                        break;

                    // Any id other than the true or false button, including the any button and -1,
                    // stores the "any" value.
                    default:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isAAA_filter), getString(R.string.CWR_key_any));
                        break;
                }//switch(i)
            }
        });//RGisAAA.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

        RGisReleased.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                switch(i)
                {
                    // Same mapping as the AAA group: true and false ids store their keys, and
                    // anything else falls to "any".
                    case R.id.isReleased_true_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isReleased_filter), getString(R.string.CWR_key_true));
                        break;

                    case R.id.isReleased_false_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isReleased_filter), getString(R.string.CWR_key_false));
                        break;

                    default:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isReleased_filter), getString(R.string.CWR_key_any));
                        break;
                }//switch(i)
            }
        });//RGisReleased.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

        RGisCracked.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                switch(i)
                {
                    // Same three-way mapping, applied to the cracked filter key.
                    case R.id.isCracked_true_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isCracked_filter), getString(R.string.CWR_key_true));
                        break;

                    case R.id.isCracked_false_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isCracked_filter), getString(R.string.CWR_key_false));
                        break;

                    default:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_isCracked_filter), getString(R.string.CWR_key_any));
                        break;
                }//switch(i)
            }
        });//RGisCracked.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

        RGsortBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                // There is no default branch, so an id other than the two sort buttons leaves the
                // stored sort key unchanged.
                switch(i)
                {
                    case R.id.sortBy_releaseDate_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_sortBy_filter), getString(R.string.CWR_key_releaseDate));
                        break;

                    case R.id.sortBy_crackDate_filter:
                        CWRPrefs.getInstance(filterPage.this).setPrefValue(getString(R.string.prefKey_sortBy_filter), getString(R.string.CWR_key_crackDate));
                        break;
                }//switch(i)
            }
        });//RGsortBy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()

        //general stuff (also with viewModel)
        if(viewModel.firstRun == true)
        {
            // Runs only on first entry. It copies each stored value into both old and current, and
            // cancel later restores from the old copies. The final URL key is saved as well,
            // although nothing in this activity writes it.
            viewModel.old_Url = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_finalUrl_filter));//I'll use it to revert cancel button
            viewModel.oldIsAAA = viewModel.currentIsAAA = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isAAA_filter));
            viewModel.oldIsReleased = viewModel.currentIsReleased = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isReleased_filter));
            viewModel.oldIsCracked = viewModel.currentIsCracked = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isCracked_filter));
            viewModel.oldSortBy = viewModel.currentSortBy = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_sortBy_filter));
        }
        else
        {
            // On a recreation only current is refreshed, because prefs already hold the user's
            // edits. Reassigning old here would make cancel restore the edited values.
            viewModel.currentIsAAA = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isAAA_filter));
            viewModel.currentIsReleased = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isReleased_filter));
            viewModel.currentIsCracked = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_isCracked_filter));
            viewModel.currentSortBy = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_sortBy_filter));
            //it is from the second run where i don't want old value of keys, but current
        }

        //value checking
        RadioButton isAAA_true_filter = findViewById(R.id.isAAA_true_filter);
        RadioButton isAAA_false_filter = findViewById(R.id.isAAA_false_filter);
        RadioButton isAAA_any_filter = findViewById(R.id.isAAA_any_filter);

        // These keys must already hold String values. The casts above and the equals calls below
        // depend on that.
        String CWR_key_true = getString(R.string.CWR_key_true);
        String CWR_key_false = getString(R.string.CWR_key_false);
        String CWR_key_any = getString(R.string.CWR_key_any);

        // Because the listeners are already attached, each setChecked fires them and writes the
        // same value back. For example, a stored false value checks the false button, and the
        // listener stores false again.
        if(viewModel.currentIsAAA.equals(CWR_key_true))
            isAAA_true_filter.setChecked(true);
        else if(viewModel.currentIsAAA.equals(CWR_key_false))
            isAAA_false_filter.setChecked(true);
        else
            isAAA_any_filter.setChecked(true);

        RadioButton isReleased_true_filter = findViewById(R.id.isReleased_true_filter);
        RadioButton isReleased_false_filter = findViewById(R.id.isReleased_false_filter);
        RadioButton isReleased_any_filter = findViewById(R.id.isReleased_any_filter);

        if(viewModel.currentIsReleased.equals(CWR_key_true))
            isReleased_true_filter.setChecked(true);
        else if(viewModel.currentIsReleased.equals(CWR_key_false))
            isReleased_false_filter.setChecked(true);
        else
            isReleased_any_filter.setChecked(true);

        RadioButton isCracked_true_filter = findViewById(R.id.isCracked_true_filter);
        RadioButton isCracked_false_filter = findViewById(R.id.isCracked_false_filter);
        RadioButton isCracked_any_filter = findViewById(R.id.isCracked_any_filter);

        if(viewModel.currentIsCracked.equals(CWR_key_true))
            isCracked_true_filter.setChecked(true);
        else if(viewModel.currentIsCracked.equals(CWR_key_false))
            isCracked_false_filter.setChecked(true);
        else
            isCracked_any_filter.setChecked(true);

        RadioButton sortBy_releaseDate_filter = findViewById(R.id.sortBy_releaseDate_filter);
        RadioButton sortBy_crackDate_filter = findViewById(R.id.sortBy_crackDate_filter);

        // Only an exact release-date match checks that button. Any other stored value, including
        // an unknown one, checks crack date.
        if(viewModel.currentSortBy.equals(getString(R.string.CWR_key_releaseDate)))
            sortBy_releaseDate_filter.setChecked(true);
        else
            sortBy_crackDate_filter.setChecked(true);

        //button click
        Button btnCancel = findViewById(R.id.btnCancel_filter);

        // Cleared after the first pass so later recreations take the else branch and keep the
        // snapshot.
        viewModel.firstRun = false;
    }//onCreate()

    /**
     * The listeners have already stored every choice, so applying only needs to raise the flag and
     * close the screen.
     */
    public void btnApplyViewFilterClick(View v)
    {
        // A static flag on MainActivity, set here so that class can see the filter screen closed
        // through apply.
        MainActivity.comingFromFilter = true;
        finish();
    }

    /**
     * Undoes every live write made since first entry by restoring the five snapshot values, then
     * closes without raising MainActivity's flag.
     */
    public void btnCancelClick_filter(View view)
    {
        // The snapshot values are written back unchanged, so whatever was read on first entry is
        // stored again, whether or not it changed.
        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_finalUrl_filter), viewModel.old_Url);
        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isAAA_filter), viewModel.oldIsAAA);
        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isReleased_filter), viewModel.oldIsReleased);
        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_isCracked_filter), viewModel.oldIsCracked);
        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_sortBy_filter), viewModel.oldSortBy);

        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}

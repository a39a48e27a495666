/*
 * Empty ViewModel with no fields or methods, so it keeps no state.
 */
package com.lorlevex.crackwatch_watcher.viewModels;

import androidx.lifecycle.ViewModel;

public class ViewModelFor_Settings extends ViewModel {
}

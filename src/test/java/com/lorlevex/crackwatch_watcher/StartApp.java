/*
 * Opens the main screen with network access and waits up to 30000 ms for the list to show more
 * rows than game rows, or for the reload view to appear. It then prints every adapter position.
 */
package com.lorlevex.crackwatch_watcher;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.models.myAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the games server and runs MainActivity in Robolectric,
 * its host, then prints what the list shows once the first page is in. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Device.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.online(activity);
        View reload = activity.findViewById(R.id.btnTapToReload);
        Device.waitUntil("the first page", () -> BrowseTest.rows(activity).size() > BrowseTest.gameRows(activity) || reload.getVisibility() == View.VISIBLE, 30000);
        // When the reload view shows, its label is printed in brackets, and the loop below still
        // prints whatever rows exist.
        if (reload.getVisibility() == View.VISIBLE) System.out.println("[" + ((TextView) reload).getText() + "]");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        // Each position is bound directly through the adapter, so every row is printed and not
        // only those the RecyclerView has laid out.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            // Game rows print title, crack date and release date separated by bars. Any other row
            // prints its text in brackets, or Ad when its view is not a TextView.
            if (holder instanceof myAdapter.myViewHolder) {
                myAdapter.myViewHolder row = (myAdapter.myViewHolder) holder;
                System.out.println(row.textViewTitle.getText() + " | " + row.textViewCrackDate.getText() + " | " + row.textViewReleaseDate.getText());
            } else {
                System.out.println("[" + (holder.itemView instanceof TextView ? ((TextView) holder.itemView).getText() : "Ad") + "]");
            }
        }
    }
}

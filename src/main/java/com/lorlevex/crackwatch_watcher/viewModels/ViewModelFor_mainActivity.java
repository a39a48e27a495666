package com.lorlevex.crackwatch_watcher.viewModels;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.myUtils;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class ViewModelFor_mainActivity extends ViewModel {
    private ArrayList<ConcurrentHashMap> hashList;//holds the data that is being used to display the games listing
    private ArrayList<ConcurrentHashMap> holderList;//temp holder for the original data while a search is active
    public long searchThreadID = -1;
    public boolean firstRun = true;

    public boolean InSearchView = false;
    public boolean searchThreadWasRunning = false;
    public boolean InSearchViewDataSetChanged = false;

    public String searchText = "";
    public String urlFromPush = null;

    /**
     * set once the no-data tutorial message has been displayed, so it isn't shown again
     * every time the activity is recreated.
     */
    public boolean tutorialMsgShown = false;

    /**
     * holds all displayed games + ad (if was random-inserted in code)
     */
    public synchronized ArrayList<ConcurrentHashMap> getHashList() {
        if (hashList == null)
            hashList = new ArrayList<>(31);

        return hashList;
    }

    /**
     * temp holder for the original list data
     */
    public ArrayList<ConcurrentHashMap> getHolderList() {
        if (holderList == null)
            holderList = new ArrayList<>(31);

        return holderList;
    }

    public void setHashList(ArrayList<ConcurrentHashMap> list) {
        hashList = list;
    }


    /**
     * inserts an ad hash map into hashList:
     * a) at a random position among the first entries when no ad is in the list yet
     * b) 30 items after the last ad, when at least 31 items follow it
     */
    public void InsertRandomAdEntryInHash(Context context) {
        if (hashList == null || hashList.size() == 0)
            return;

        int myAdIndexIndx = -1;
        //////////search for ad already placed in the list
        for (int i = 0; i < hashList.size(); i++) {
            ConcurrentHashMap hash = hashList.get(i);
            String item_type = (String) hash.get(context.getString(R.string.hashmap_technical_item_key));

            //found the ad
            if (item_type != null && item_type.equals(context.getString(R.string.hashmap_technical_item_value_ad)))
                myAdIndexIndx = i;
        }

        //////////choose ad position
        Random ran = new Random();
        int indxToinsert = -1;
        //ad not yet in the list
        if (myAdIndexIndx == -1) {
            //determine where to insert the ad
            int maxPositionEntry = 5;
            if (hashList.size() <= maxPositionEntry)
                maxPositionEntry = hashList.size() - 1;//short list, limit to its size

            //inset ad in the first entries in the list (bound must be positive)
            indxToinsert = ran.nextInt(Math.max(1, maxPositionEntry));
        }

        //ad already in the list: place another one further down
        else {
            //are there enough items after the previous ad?
            int distanceFromPrevious = hashList.size() - 1 - myAdIndexIndx;
            if (distanceFromPrevious < 31) {
                return;
            }

            //place next ad 30 items after the previous ad
            indxToinsert = myAdIndexIndx + 30;
        }

        ConcurrentHashMap<String, String> entry = new ConcurrentHashMap<>();

        entry.put(context.getString(R.string.hashmap_technical_item_key), context.getString(R.string.hashmap_technical_item_value_ad));//bogus entry to hold space for add

        //add the ad entry in the required position
        hashList.add(indxToinsert, entry);


    }


    /**
     * interrupts the search thread, if one is running, waits for it and then runs the given runnable.
     */
    public void shutDownSearchThreadIfAny(Runnable _runOnFinish) {
        /////////////////////////////////////////////
        ////////////////////INTERRUPT THREAD, IF ANY
        /////////////////////////////////////////////

        if (searchThreadID == -1)//no search thread was ever created
            return;

        Thread searchThread = myUtils.getThreadFromId(searchThreadID);
        if (searchThread == null) {//no thread has this ID is currently running
            return;
        }
        searchThread.interrupt();


        try {
            searchThread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (_runOnFinish != null)
            _runOnFinish.run();

        searchThreadID = -1;

    }


    /**
     * Called when the ViewModel is about to be destroyed.
     */
    @Override
    protected void onCleared() {
        shutDownSearchThreadIfAny(null);
        super.onCleared();
    }

}

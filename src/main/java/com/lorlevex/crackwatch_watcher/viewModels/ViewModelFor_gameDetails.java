package com.lorlevex.crackwatch_watcher.viewModels;

import androidx.lifecycle.ViewModel;

import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ViewModelFor_gameDetails extends ViewModel {
    public ConcurrentHashMap<fetchDataWorker.ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap>> cachedSingleGames;
    public fetchDataWorker.ALERT_GAME_TYPE currGameType;
    public String currGameInScreen;
    /**
     * whether the game currently shown is being followed
     */
    public  boolean gameIsBeingFollowed = false;
    /**
     * the hash map currently being shown on screen (DETAILS game view).
     */
    public ConcurrentHashMap<String, String> hash = null;
    public boolean firstRun = true;
}

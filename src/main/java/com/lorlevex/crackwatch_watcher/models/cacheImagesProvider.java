package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.lorlevex.crackwatch_watcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class cacheImagesProvider
{

    private volatile HashMap<String, cacheImageEntry> hashMap_cacheImgs;
    private volatile HashMap<String, OnGetBitmapListener> onGetImageListeners;
    private ThreadPoolExecutor poolExecutor;
    private static final String subDir = "cacheImgsProvider";
    private static final int MAX_THREAD_POOL = 3;
    private static final int HEAP_CACHE_MAX_ITEMS = 30;
    private static final long AVAILABLE_SPACE_SAFETY_MARGIN = 104857600;//100mb;
    private Context context;
    private int bmpReqWidth, bmpReqHeight;
    private Stack<heapCacheEntry> heapCacheStack;
    private volatile long CACHE_SPACE_LIMIT = -1;
    private static cacheImagesProvider instance = null;

    private cacheImagesProvider(Context c) {
        this.context = c.getApplicationContext();
        poolExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(MAX_THREAD_POOL);
        hashMap_cacheImgs = new HashMap<>();
        onGetImageListeners = new HashMap<>();
        bmpReqWidth = (int) c.getResources().getDimension(R.dimen.bmpReqWidth);
        bmpReqHeight = (int) c.getResources().getDimension(R.dimen.bmpReqHeight);
        heapCacheStack = new Stack<>();
        _populateCacheEntryListFromStorage();
    }

    @Override
    protected void finalize() throws Throwable {
        poolExecutor.shutdownNow();
        super.finalize();
    }

    public static cacheImagesProvider getInstance(Context c) {
        if(instance == null) instance = new cacheImagesProvider(c);

       //refresh settings
        String str_limitSize =  (String) CWRPrefs.getInstance(c).getPrefValue(c.getString(R.string.CWR_key_images_cache_limit_value));

        if(str_limitSize == null || str_limitSize.equals("-1")) {
            instance.CACHE_SPACE_LIMIT = -1;
        } else {
            try {
                instance.CACHE_SPACE_LIMIT = Long.parseLong(str_limitSize);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d("CUSTOM", "Error while parsing cache limit value. Str value='" + str_limitSize + "'");
                instance.CACHE_SPACE_LIMIT = 0;
            }
        }

        return instance;
    }

    /**
     * Configures a listener that is notified when the load of an image made in a separated thread
     * by method requestFromUrlAsync is finished. The listener wil receive the bitmap result.
     * Note that if the bitmap was previously downloaded and is in cache, the listener will be called
     * immediately.
     * @param idForName the idOfGame
     * @param listener the listener to call
     * @param override if true, and if another listener was already added, the old one will be replaced
     * @return true if the listener was added or called (if already cached image). false otherwise.
     */
    public synchronized boolean AddListener(String idForName, OnGetBitmapListener listener, boolean override) {
        if (onGetImageListeners.containsKey(idForName) && !override)
            return false;

        if (hashMap_cacheImgs.containsKey(idForName)) {
            cacheImageEntry cacheImageEntry = hashMap_cacheImgs.get(idForName);
            switch (cacheImageEntry.getStatus()) {
                case IMAGE_AVAILABLE:
                    Bitmap storageBmp = _getBitmapFromStorage(cacheImageEntry);
                    if(storageBmp != null) {
                        Log.d("image_down", idForName + ": image gotten from cache by listener");
                        listener.onFinish(storageBmp);
                        return true;
                    } else {
                        Log.d("image_down", idForName + ": image marked as available but not in storage");
                    }
                    break;
                case IMAGE_NOT_AVAILABLE:
                    listener.onFinish(null);
                    Log.d("image_down", idForName + ": listener found no-image entry cache");
                    return true;
                default:
            }
        }

        onGetImageListeners.put(idForName, listener);
        return true;
    }

    /**
     * Calls and removes the registered listeners whose cache entries are no longer downloading.
     */
    public void forcePullingListeners() {
        _pullListenersAndClean();
    }

    /**
     * Saves an url to the file with specified name in a sub directory called subDir. Note that the relative
     * path of the saved file is the path of the directory (returned by getFilesDir) + "/" + subDir + "/" + fileName.
     * Note that this is an async method so the downloaded bitmap is not available when the method returns.
     * If the image is already in cache nothing is downloaded.
     * @param idForName the name of the file
     * @param url the remote location of the bitmap
     * @param cwToRawgSlug the rawg slug used to look for another image if the download fails; may be null
     */
    public void requestFromUrlAsync(String idForName, String url, final String cwToRawgSlug) {

        final Callable<String> secondTryGetUrl;

        if(cwToRawgSlug != null && !cwToRawgSlug.equals("")) {
            secondTryGetUrl = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String rawgApiUrl = context.getString(R.string.rawg_game_detail_api_endpoint) + cwToRawgSlug;
                    RequestQueue rq = VolleyQueue.getInstance(context).getRequestQueue();
                    RequestFuture<JSONObject> requestFuture=RequestFuture.newFuture();
                    rq.add(new JsonObjectRequest(Request.Method.GET, rawgApiUrl, null, requestFuture, requestFuture) {
                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("User-agent", context.getString(R.string.useragent_for_rawg));
                            return params;
                        }
                    });

                    JSONObject response = requestFuture.get(5, TimeUnit.SECONDS);

                    if(response == null) return null;
                    if(!response.has(context.getString(R.string.rawg_rest_background_image))) return null;

                    String background_image = (String)response.get(context.getString(R.string.rawg_rest_background_image));
                    if(background_image == null || background_image.equals("")) return null;
                    else return background_image;
                }
            };

        }
        else {
            secondTryGetUrl = null;
        }

        //clean the cache list from invalid entries
        _removeInvalidCacheEntries();

        if (hashMap_cacheImgs.containsKey(idForName)) {
            Log.d("image_down", cwToRawgSlug + ": image already in cache");
            return;
        }

        final String thisLocalLocation = _createLocalLocation(idForName);

        //Add this entry and set image_status -> DOWNLOADING
        final cacheImageEntry r = new CacheEntryBuilder(idForName).setRemoteLocation(url).setLocalLocation(thisLocalLocation).setStatus(cacheImageEntry.CACHEIMAGE_STATUS.DOWNLOADING).create();
        addEntry(r);

        Runnable imageDownloaderRunnable = new ImageDownloaderRunnable(url, new ImageDownloaderRunnable.OnSuccessGettingImageListener() {
            @Override
            public void ImageAvailable(final Bitmap bitmap) {
                setupEntryWithSuccess(bitmap, thisLocalLocation, r);
                addToHeapCache(r.getName(), bitmap);
            }
        }, new ImageDownloaderRunnable.OnFailGettingImageListener() {
            @Override
            public void Failure(String errorMessage) {
                if(secondTryGetUrl != null) {
                    String rawgUrlImg = null;

                    try {
                        rawgUrlImg = secondTryGetUrl.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(rawgUrlImg != null) {
                        Bitmap bmp = ImageDownloaderRunnable.downloadBitmap_httpSync(rawgUrlImg, context.getResources().getInteger(R.integer.defaultDownsample), bmpReqWidth, bmpReqHeight);

                        if(bmp != null) {
                            setupEntryWithSuccess(bmp, thisLocalLocation, r);
                            addToHeapCache(r.getName(), bmp);
                            Log.d("image_down", cwToRawgSlug + ": image found on rawg");
                            return;
                        }
                    }
                }

                Log.d("image_down", cwToRawgSlug + ": image not found");
                r.setStatus(cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_NOT_AVAILABLE);
            }
        },  bmpReqWidth, bmpReqHeight);

        poolExecutor.execute(imageDownloaderRunnable);

    }

    private void setupEntryWithSuccess(Bitmap bitmap, String thisLocalLocation, cacheImageEntry r) {
        if (_saveBitmapToStorage(bitmap, thisLocalLocation))
            r.setStatus(cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE);
        else {
            r.setStatus(cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_NOT_AVAILABLE);
            Log.d("image_down", r.getName() + ": could not be saved in storage");
        }

        //we can call requesterListener onFinish now
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        fireListener(bitmap, r);
    }

    private synchronized void fireListener(Bitmap bitmap, cacheImageEntry r) {
        if (onGetImageListeners.containsKey(r.getName())) {
            OnGetBitmapListener listener = onGetImageListeners.get(r.getName());
            if (listener != null) listener.onFinish(bitmap);
            onGetImageListeners.remove(r.getName());
        }
    }

    /**
     * Load a bitmap from the file with specified name if exist. Note that the relative
     * path of the saved file is the path of the directory (returned by getFilesDir) + "/" + subDir + "/" + fileName.
     * @param idOfGame the name of the file
     * @return the bitmap found at specified local url. Returns null if the local url doesn't exist.
     */
    public Bitmap getBitmap(String idOfGame) {
        if (!hashMap_cacheImgs.containsKey(idOfGame))
            return null;
        cacheImageEntry imageEntry = hashMap_cacheImgs.get(idOfGame);
        if(imageEntry.getStatus() != cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE) return null;
        return _getBitmapFromStorage(imageEntry);
    }

    /**
     * Interface made to be implemented by any class that needs to be notified when a bitmap load is finished.
     */
    interface OnGetBitmapListener
    {
        void onFinish(Bitmap bitmap);
    }

    /**
     * Calls the listeners whose cache entry is resolved (with the bitmap, or null if no image is available)
     * and removes them. Listeners without cache entry are removed too; listeners of entries that are
     * still downloading are kept.
     */
    private synchronized void _pullListenersAndClean() {

        Iterator<Map.Entry<String, OnGetBitmapListener>> iterator = onGetImageListeners.entrySet().iterator();

        while (iterator.hasNext()) {

            boolean remove = true;
            Map.Entry<String, OnGetBitmapListener> pair = iterator.next();

            cacheImageEntry cacheEntry = hashMap_cacheImgs.get(pair.getKey());

            if (cacheEntry != null) {
                if (pair.getValue() != null) {
                    if (cacheEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE) {
                        Bitmap bm = _getBitmapFromStorage(cacheEntry);
                        if (bm == null)
                            Log.d("CUSTOM", "Bitmap was null in pullListenerAndClean!");
                        else
                            pair.getValue().onFinish(bm);
                        remove = true;
                    } else if (cacheEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_NOT_AVAILABLE || cacheEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.UNUSED) {

                        pair.getValue().onFinish(null);
                        remove = true;
                    } else remove = false;
                } else
                    Log.d("CUSTOM", "listener was null for '" + pair.getKey() + "'");
            } else
                Log.d("CUSTOM",  "cacheEntry was null for '" + pair.getKey() + "'");

            if (remove) iterator.remove();
        }
    }


    /**
     * Remove all entries from list hashMap_cacheImgs that have no local location, that are marked as
     * not available, or that refer to an image saved in storage but that has been deleted from cache.
     * Entries still downloading are kept.
     */
    private void _removeInvalidCacheEntries() {
        Iterator<Map.Entry<String, cacheImageEntry>> iterator = hashMap_cacheImgs.entrySet().iterator();
        List<String> listToRemove = new ArrayList<>();

        while (iterator.hasNext()) {
            Map.Entry<String, cacheImageEntry> pair = iterator.next();
            boolean remove = false;
            cacheImageEntry dataImgEntry =  pair.getValue();
            if(dataImgEntry == null) remove = true;
            else if((dataImgEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.DOWNLOADING
                || dataImgEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.UNUSED
                || dataImgEntry.getStatus() == cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE)) {
                String localLoc = dataImgEntry.getLocalLocation();
                if(localLoc == null) remove = true;
                else if(dataImgEntry.getStatus() != cacheImageEntry.CACHEIMAGE_STATUS.DOWNLOADING && !(new File(localLoc).exists())) remove = true;
            } else remove = true;

            if (remove)
                listToRemove.add(pair.getKey());

        }

        for (String id : listToRemove)
            hashMap_cacheImgs.remove(id);
    }


    private void _populateCacheEntryListFromStorage() {
        //first, populate hashMap
        String dirPath = getImagesCachePath(context);
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            try {
                dirFile.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        File[] files;
        try {
            files = dirFile.listFiles();
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if(files == null) return;

        for(File f : files){
            String name = f.getName();

            if (hashMap_cacheImgs.containsKey(name)) {
                if (hashMap_cacheImgs.get(name).getStatus() != cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE) {
                    hashMap_cacheImgs.remove(name);
                } else continue;
            }


            cacheImageEntry r = new CacheEntryBuilder(name)
                    .setLocalLocation(f.getAbsolutePath())
                    .setRemoteLocation(null )
                    .setStatus(cacheImageEntry.CACHEIMAGE_STATUS.IMAGE_AVAILABLE).create();

            hashMap_cacheImgs.put(name, r);
            if (heapCacheStack.size() < HEAP_CACHE_MAX_ITEMS) // the others are read from storage when shown
                heapCacheStack.add(new heapCacheEntry(name, _getBitmapFromStorage(r), false));
        }

    }

    private String _createLocalLocation(String idforname) {
        String path = getImagesCachePath(context);
        return path + idforname;
    }



    private void addEntry(cacheImageEntry r) {
        if (!hashMap_cacheImgs.containsKey(r.getName())) {
            hashMap_cacheImgs.put(r.getName(), r);
        }

    }

    private void addEntry(String name, String remoteLocation) {
        if (!hashMap_cacheImgs.containsKey(name)) {
            CacheEntryBuilder rb = new CacheEntryBuilder(name);
            rb.setLocalLocation(null);
            rb.setRemoteLocation(remoteLocation);
            hashMap_cacheImgs.put(name, rb.create());
        }
    }

    private boolean _isCacheEntrySavedInStorage(cacheImageEntry r) {
        if (r.getLocalLocation() == null) return false;
        return (new File(r.getLocalLocation())).exists();
    }

    private boolean _willCacheLimitBeRespected(Long incrementBy) {
        return CACHE_SPACE_LIMIT == -1 || getCacheImagesOccupancyInByte(context) + incrementBy <= CACHE_SPACE_LIMIT;
    }

    private boolean _saveBitmapToStorage(Bitmap bitmap, String path) {
        FileOutputStream fout = null;

        //see if occupied size will be < limit
        long sizeOfObj = myUtils.sizeof(new ProxyBitmap(bitmap));

        if (sizeOfObj != -1) {
            if (!_willCacheLimitBeRespected(sizeOfObj)) {
                Log.d("CUSTOM", "cache limit reached with " + (getCacheImagesOccupancyInByte(context) + sizeOfObj) / 1024 + " kb" );
                return false;
            }
        } else {
            Log.d("CUSTOM", "sizeof object returned -1");
        }

        long freeSpace = myUtils.getAvailableStorageSpaceBytes(context);

        if((sizeOfObj + AVAILABLE_SPACE_SAFETY_MARGIN) > freeSpace) {
            Log.d("CUSTOM", "Near to storage free space limit; current free space: " + (freeSpace / 1024 / 1024) + " mb");
            return false;
        }

        try {

            File file = new File(path);
            if (!file.exists()) file.createNewFile();
            fout = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fout);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fout != null)
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        return true;
    }


    private Bitmap _getBitmapFromStorage(cacheImageEntry entry) {
        return BitmapFactory.decodeFile(entry.getLocalLocation());
    }


    private Bitmap _getBitmapFromStorage_old(cacheImageEntry entry) {

        Bitmap b = null;

        if(!_isCacheEntrySavedInStorage(entry)) return null;

        FileInputStream fis = null;

        try {
            File f = new File(entry.getLocalLocation());

            fis = new FileInputStream(f);

            ObjectInputStream ois = new ObjectInputStream(fis);

            ProxyBitmap proxyBitmap = (ProxyBitmap) ois.readObject();

            b = proxyBitmap.getBitmap();

            ois.close();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return  b;

    }


    private synchronized void addToHeapCache(String name, Bitmap bmp) {
        //add item to heap cache list

        //check if we already have it

        for (int i=0; i < heapCacheStack.size(); ++i) {
            heapCacheEntry heapCacheEntry = heapCacheStack.get(i);
            if(heapCacheEntry.name.equals(name)) return; //bitmap already in heap cache
        }

        if(heapCacheStack.size() >= HEAP_CACHE_MAX_ITEMS) {
            heapCacheStack.remove(0); // the oldest
        }

        heapCacheStack.push(new heapCacheEntry(name, bmp, (int) context.getResources().getDimension(R.dimen.bmpReqWidth), (int) context.getResources().getDimension(R.dimen.bmpReqHeight)));
    }

    public synchronized Bitmap getFromHeapCache(String name) {
        //search stack

        for (int i=0; i < heapCacheStack.size(); ++i) {
            heapCacheEntry heapCacheEntry = heapCacheStack.get(i);
            if(heapCacheEntry.name.equals(name)) return heapCacheEntry.bitmap;
        }

        return null;
    }

    public synchronized void clearHeapCache() {
        heapCacheStack.clear();
    }

    private static String getImagesCachePath(Context con) {
        return con.getFilesDir() + "/" + subDir + "/";
    }

    public static boolean doCacheImagesExist(Context context) {
        File dir = new File(cacheImagesProvider.getImagesCachePath(context));
        if(!dir.exists()) return false;
        else {
            File[] files = dir.listFiles();
            return !(files == null || files.length == 0);
        }
    }

    public static long getCacheImagesOccupancyInByte(Context context) {

        File dir = new File(cacheImagesProvider.getImagesCachePath(context));
        if(!dir.exists()) return 0;
        else {
            File[] files = dir.listFiles();
            if((files == null || files.length == 0)) return 0;
            else {
                //get size of each file
                long size = 0;
                for(File f : files) size += f.length();

                return size;
            }

        }
    }

    /**
     * Delete all the files in subdirectory images
     * @return failed deletions, total files trying to delete
     */
    public static int[] clearImagesCache(Context context) {

        int[] returnVal = {0, 0};

        File dir = new File(cacheImagesProvider.getImagesCachePath(context));
        if(!dir.exists()) return returnVal;
        else {
            File[] files = dir.listFiles();
            if(files == null || files.length == 0) return returnVal;
            else {
                returnVal[1] = files.length;
                int failureCount = 0;

                for (File file1 : files) {
                    try {
                        if (!file1.delete()) {
                            ++failureCount;
                        }
                    } catch (Exception e) {
                        ++failureCount;
                        e.printStackTrace();
                    }
                }
                returnVal[0] = failureCount;

                getInstance(context)._removeInvalidCacheEntries();
                return returnVal;
            }

        }
    }

    /**
     * Returns the cache file name for the given string, which is currently the string itself.
     * @param str the string from which calculate the name
     * @return the name of the cache file
     */
    public static String calculateName(String str) {
        return str;
    }
}

/*
 * Coordinates a cache of downloaded audio files through one current in-memory AudioCacheMap whose
 * items are keyed by source URI. Work goes out to helper services as started intents
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), and results come back as
 * local broadcasts. Four inner receivers, registered in onCreate, catch those broadcasts, update
 * the current map, the pending-URL set and the download counter, then send this service's own
 * AudioCache broadcasts. Each download raises the counter and keeps the service in the foreground;
 * when finished, cancelled or failed downloads bring it back to zero, the service saves if needed
 * and leaves the foreground. The loadingFilename, savingFilename and queuedFilename fields keep
 * loads and saves from overlapping, and maps are shared by filename through a static registry.
 */
package com.bramemex.lagureligiuje;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can reach the public item methods through the binder from onBind, and the service also
 * acts on start intents in onStartCommand; both paths work on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Prepended to a cache filename to form a SharedPreferences boolean key, so "songs.dat" is
     * stored as "notfound_songs.dat"; isNotFound and markNotFound share it.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Handles FileDownloader broadcasts. An event applies to this service's map when its cache
     * filename equals currentFilename, or when the current map already holds the key even though
     * the event names another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays false when the broadcast carries no cache filename, so such events are matched
            // only through currentCache.contains(key).
            boolean bIsCurrent = false;
            String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.AUDIO_CACHE_FILENAME");
            if(filename != null && filename.equals(currentFilename))
                bIsCurrent = true;
            // This is a separate if and not part of the else-if chain below; an intent has only
            // one action, so at most one branch runs either way.
            if("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
                // A missing or empty key is ignored, as it is in every branch below.
                if (key != null && key.length() > 0 && (bIsCurrent || currentCache.contains(key))) {
                    String to_path = intent.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Recording the key as pending lets the later terminal event for it be counted
                    // even when its cache filename is no longer current.
                    addPendingUrl(key);
                    broadcastDownloading(key, to_path);
                }
            }
            // Two independent parts: update the current map if the key belongs to it, then hand
            // the result to AudioCacheUpdater when the event names another file. Both parts run
            // when the file is not current but the current map also holds the key.
            if("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (bIsCurrent || currentCache.contains(key)) {
                        String to_path = intent.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH");
                        currentCache.setCached(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired only after the file is recorded as
                        // downloaded; a PendingIntent that was cancelled meanwhile is ignored.
                        boolean bAutoPlay = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY", false);
                        if(bAutoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }

                        // Decided before the key leaves pendingUrls below, because isPending reads
                        // that set; with the removal moved first, every non-current event would go
                        // uncounted.
                        boolean bCounted = true;
                        if(!bIsCurrent && !isPending(key))
                            bCounted = false;

                        // The set is dropped to null once empty; addPendingUrl recreates it and
                        // isPending treats null as empty.
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, to_path);

                        // Lowering the counter is clamped at zero, so extra terminal events cannot
                        // push it negative. At zero the map is saved if activity is newer than the
                        // last save, and stopForeground(true) removes the download notification.
                        if(bCounted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the updater record it there
                    if(!bIsCurrent) {
                        // The updater gets all the original extras plus the cache filename, key
                        // and path, and it answers through AudioCacheUpdaterReceiver. Nothing is
                        // forwarded unless all three values are non-empty.
                        String to_path = intent.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && to_path != null && !to_path.isEmpty()) {
                            Intent save_intent = new Intent("com.bramemex.lagureligiuje.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),  AudioCacheUpdater.class);
                            save_intent.putExtras( intent.getExtras() );
                            save_intent.putExtra("com.bramemex.lagureligiuje.extra.AUDIO_CACHE_FILENAME", filename);
                            save_intent.putExtra("com.bramemex.lagureligiuje.extra.KEY", key);
                            save_intent.putExtra("com.bramemex.lagureligiuje.extra.PATH", to_path);
                            // On Android O and later ContextCompat calls startForegroundService,
                            // and the started service is then expected to enter the foreground
                            // itself; older versions get a plain startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, save_intent);
                        }
                    }
                }
            } else if("com.bramemex.lagureligiuje.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress events only refresh the notification and leave the map untouched.
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
                if (key != null && key.length() > 0 && (bIsCurrent || currentCache.contains(key))) {
                    long progress = intent.getLongExtra("com.bramemex.lagureligiuje.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.bramemex.lagureligiuje.extra.TOTAL_BYTES", 0L);
                    String filepath = intent.getStringExtra("com.bramemex.lagureligiuje.extra.TO_PATH");
                    // Only the last path segment is shown. "/sdcard/audio/a.mp3" gives "a.mp3", a
                    // backslash is searched only when no slash is present, and a path with no
                    // separator is shown whole.
                    String filename_only = "";
                    if(filepath != null) {
                        int pos = filepath.lastIndexOf('/');
                        if(pos < 0)
                            pos = filepath.lastIndexOf('\\');
                        if(pos >= 0)
                            filename_only = filepath.substring(pos + 1);
                        else
                            filename_only = filepath;
                    }
                    // The builder is cached, so every progress event reuses it and changes only
                    // the text and the bar; TOTAL_BYTES is the maximum and PROGRESS_BYTES the
                    // current value.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(filename_only)
                            .setProgress((int)size, (int)progress, false);
                    // The same id that startForeground uses, so the foreground notification is
                    // replaced and not duplicated.
                    notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            } else if("com.bramemex.lagureligiuje.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike DOWNLOADED, this branch removes the key from pendingUrls only when the
                // event is counted.
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
                if (key != null && key.length() > 0 && (bIsCurrent || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    boolean bCounted = true;
                    if(!bIsCurrent && !isPending(key))
                        bCounted = false;

                    if(bCounted) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.bramemex.lagureligiuje.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
                if (key != null && key.length() > 0 && (bIsCurrent || currentCache.contains(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // When the downloader supplies a message, it is sent in the FILE extra of the
                    // ERROR broadcast; otherwise broadcastError sends an empty FILE.
                    String errormsg = intent.getStringExtra("com.bramemex.lagureligiuje.extra.ERROR_MESSAGE");
                    if (errormsg != null && errormsg.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.bramemex.lagureligiuje.extra.FILE", errormsg);
                        localBroadcastManager.sendBroadcast(error_intent);
                    } else
                        broadcastError();
                    boolean bCounted = true;
                    if(!bIsCurrent && !isPending(key))
                        bCounted = false;
                    if(bCounted) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. These events
     * settle the counter only for keys this service still holds as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.KEY");
                if(key != null && key.length() > 0){
                    String path = intent.getStringExtra("com.bramemex.lagureligiuje.extra.PATH");

                    // Autoplay is sent whether or not the key is pending here, since the download
                    // itself finished.
                    boolean bAutoPlay = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY", false);
                    if(bAutoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try{
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // A pending key is removed and counted. A key that is not pending still gets a
                    // DOWNLOADED broadcast, so listeners learn about the file either way.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            } else if("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error reports from the updater only settle the counter; they send no
                // broadcast of their own.
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a report for savingFilename counts, so reports for
     * saves that are no longer tracked are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancel or error
                    // hasUnsavedChanges stays true, so the next saveIfNeeded tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Must be cleared before loadCache below, because loadCache queues any request
                    // again while savingFilename is non-empty.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache also clears queuedFilename when it starts that file. The
                        // explicit clear covers the case where loadCache skipped the request
                        // because the same file is already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds a map registered under
     * another filename into the current cache and then removes that file. A plain load is adopted
     * when it is the current file, or just reported when it was only being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean bMerge = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.MERGE_AND_DELETE", false);
                    if(bMerge) {
                        boolean bIsDeleted = false;
                        // gather this cache from in-memory list and delete
                        if (!filename.equals(currentFilename)) {
                            // load it from service to merge in
                            AudioCacheMap cache = getCache(filename);
                            // merge it
                            if (cache != null){
                                // Rebinds the callbacks to this instance, so deletes and status
                                // changes on the adopted map reach this service's broadcasts.
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;

                                // The registered map absorbs the entries of the current one, and
                                // the registered map becomes current. The merge is skipped when
                                // both are the same object or when there is no current map.
                                if(cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // The merged map now stands under currentFilename and replaces
                                // that name's earlier entry in the registry.
                                registerCache(currentFilename, currentCache);

                                // now delete it and mark it as not found
                                File cachefile = getFileStreamPath(filename);
                                String path = cachefile.getAbsolutePath();
                                // The delete runs as a background task and its result is ignored;
                                // the not-found mark below is written whether or not the file
                                // existed.
                                if(cachefile.exists())
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean bOk) {
                                            // nothing to do
                                        }
                                    }).execute(path);
                                // Persists the mark, so isNotFound returns true for this filename
                                // from then on.
                                markNotFound(AudioCacheService.this, filename);
                                bIsDeleted = true;
                            }
                            // Runs even when no map was found, so the merged filename always
                            // leaves the registry.
                            if(sCaches != null)
                                sCaches.remove(filename);
                        }
                        if(bIsDeleted) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        // Adopts the registered map and merges the earlier current entries into
                        // it. If no map is registered, setCurrentFile calls loadCache again; when
                        // this file is also loadingFilename, that nested call is skipped because
                        // loadingFilename is cleared only afterward.
                        setCurrentFile(filename, true);
                        if(filename.equals(queuedFilename))
                            queuedFilename = "";
                        // A finished load counts as activity, so the next saveIfNeeded writes the
                        // merged map back.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if(filename.equals(loadingFilename)) {
                        // Another file was loaded. Its map stays registered, and setCurrentFile()
                        // switches to it without loading it again.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel matters only for the load this service is tracking; the same CANCELLED
                // broadcast is also used for cancelled saves.
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                // For a merge request a missing file is simply marked as not found, whatever
                // loadingFilename holds; markNotFound ignores a null or empty filename.
                boolean bMerge = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.MERGE_AND_DELETE", false);
                if(bMerge){
                    markNotFound(AudioCacheService.this, filename);
                } else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
                boolean bMerge = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped without any broadcast.
                if(!bMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * An empty value means no cache file has been chosen. download sends it to FileDownloader so
     * that the events coming back can be matched through bIsCurrent.
     */
    String currentFilename = "";
    /**
     * Non-empty only while a load is outstanding, and a load of the same file is ignored until
     * then. It is null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * Names the one save being tracked. Starting a save for another file replaces it, and reports
     * for the earlier file are then ignored.
     */
    private String savingFilename;
    /**
     * Holds at most one load waiting for a save to end; a later request overwrites an earlier one.
     */
    private String queuedFilename = "";
    private long lastSaveTime;
    /**
     * Updated on every item status change and on every finished load. hasUnsavedChanges compares
     * it with lastSaveTime, in milliseconds.
     */
    private long lastActivityTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads this service started or saw begin. It is null when empty and decides
     * whether terminal events for non-current files are counted.
     */
    private Set<String> pendingUrls;

    /**
     * The single external listener, replaced by each call to setItemStatusListener.
     */
    private ItemStatusListener listener;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Raised only in showForegroundNotification and lowered by each counted terminal event. For
     * example, downloads A and B take it to 2; A finishing leaves 1; B failing brings it to 0, and
     * the service saves and leaves the foreground.
     */
    private int activeDownloads;

    // static cache of AudioCacheMap by filename
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Given to every map this service uses or adopts; it turns delete results into DELETED or
     * ERROR broadcasts.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String key, String path, boolean bOk) {
            if(bOk)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set when this
     * map is built; onCreate attaches the status listener later.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);

    private ItemStatusListener statusListener = new ItemStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change counts as activity, which makes hasUnsavedChanges true until the
            // next successful save.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bramemex.lagureligiuje.extra.STATUS", status.name());
            intent.putExtra("com.bramemex.lagureligiuje.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Null or empty filenames are ignored, and a null cache removes the entry instead of storing
     * it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(sCaches == null)
                sCaches = new ConcurrentHashMap<>();
            if(cache != null)
                sCaches.put(filename, cache);
            else
                sCaches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0 && sCaches != null)
            return sCaches.get(filename);
        return null;
    }

    /**
     * The filename must not be null, because length() is called on it; an empty name returns false
     * without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean bResult = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                bResult = prefs.getBoolean(NOTFOUND_PREFIX.concat(filename), false);
            }
        }
        return bResult;
    }

    /**
     * apply() writes the preference in the background, so the call does not wait for disk.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX.concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The capacity argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Always saves the current map under currentFilename; startSaving ignores an empty name, so
     * nothing happens before a file is chosen.
     */
    private void saveIfNeeded() {
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    private boolean hasUnsavedChanges() {
        // A strict comparison: activity recorded in the same millisecond as the last save counts
        // as saved.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later; later
     * callers only change the text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Raises the counter on every call, even when already in the foreground; startForeground with
     * the same id only refreshes the notification.
     */
    private void showForegroundNotification(Notification theNotification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, theNotification);
    }

    private void addPendingUrl(String key) {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    /**
     * Safe to call when the set is null or the key is null; both return false.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Create channel to show notifications.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel hidden on the lock screen, with no badge, lights or
            // vibration, suited to an ongoing download notice.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // setup current cache
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);

        currentCache.statusListener = statusListener;

        // listen to downloader broadcasts
        if(downloaderReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADED");
            mFilter.addAction("com.bramemex.lagureligiuje.FileDownloader.broadcast.DOWNLOADING");
            mFilter.addAction("com.bramemex.lagureligiuje.FileDownloader.broadcast.PROGRESS");
            mFilter.addAction("com.bramemex.lagureligiuje.FileDownloader.broadcast.CANCELLED");
            mFilter.addAction("com.bramemex.lagureligiuje.FileDownloader.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, mFilter);
        }

        // listen to saver broadcasts
        if(saverReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.SAVED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.CANCELLED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheSaver.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, mFilter);
            // Set here because the field starts as null; the saver and loader receivers compare
            // against it with equals.
            savingFilename = "";
        }

        // listen to loader broadcasts
        if(loaderReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.LOADED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.CANCELLED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheLoader.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, mFilter);
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.SAVED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.CANCELLED");
            mFilter.addAction("com.bramemex.lagureligiuje.AudioCacheUpdater.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, mFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so the save started by saveIfNeeded below runs without this instance
        // hearing its result.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Because savingFilename is cleared here, saveIfNeeded is not blocked by a save of the
            // same file that is still running.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfNeeded();
        if(currentCache != null) {
            // Detaching the callbacks matters because the map stays in the static registry after
            // this instance is gone.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
            // An empty filename falls back to the current file. When both are empty, startSaving
            // ignores the request.
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            boolean bOnlyIfChanged = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no activity happened since the last successful
            // save.
            if(!bOnlyIfChanged || hasUnsavedChanges())
                startSave(filename);
        } else if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadCache(filename);
        } else if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.SET_ITEM")) {
            // not supported
        } else if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
            boolean bOverride = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.OVERWRITE", false);
            boolean bAutoPlay = intent.getBooleanExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY_INTENT");
            download(key, bOverride, bAutoPlay, autoplayIntent);
        } else if (action.equals("com.bramemex.lagureligiuje.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.bramemex.lagureligiuje.extra.FROM_URI");
            deleteItem(key);
        }
        // A killed service is not recreated until a new start request comes in.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true when the file is already cached or a download has started or is already
     * pending, and false when no download could begin. The pending check comes before the counter
     * is raised, so a repeated request does not count twice.
     */
    public final boolean download(String key, boolean bOverride, boolean bAutoPlay, PendingIntent autoPlayIntent) {
        // if already waiting for this download then bypass
        if(isPending(key))
            return true;
        // Start foreground service to avoid unexpected crash with minimal notification
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        if(currentCache != null) {
            if(key != null && key.length() > 0) {
                // A cached flag is trusted only when the file still exists on disk; otherwise, or
                // when bOverride is set, the file is downloaded again.
                if(!bOverride && currentCache.isCached(key)) {
                    String path = currentCache.getPath(key);
                    if (new File(path).exists()) {
                        // already there
                        currentCache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        // no download starts, so the count raised above is taken back
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // When storage is not writable, control falls to the end, which takes back the
                // raised count and returns false.
                if (StorageUtils.isWritable()) {
                    currentCache.setStatus(key, CacheItem.Status.QUEUED);
                    // make sure directory there
                    File cache_dir = new File(currentCache.getDirectory());
                    cache_dir.mkdirs();
                    // The generated path is stored in the map first and then read back from it for
                    // the intent, so the map and the downloader agree on the target.
                    String filePath = currentCache.generatePath(key);
                    currentCache.setPath(key, filePath);
                    // now kick off download
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
                    intent.putExtra("com.bramemex.lagureligiuje.extra.TO_PATH", currentCache.getPath(key));
                    intent.putExtra("com.bramemex.lagureligiuje.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY", bAutoPlay);
                    // Tags the download with the current file. If the current file changes before
                    // it ends, its events are handled as belonging to another cache file.
                    intent.putExtra("com.bramemex.lagureligiuje.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.bramemex.lagureligiuje.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoPlayIntent != null)
                        intent.putExtra("com.bramemex.lagureligiuje.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    // The downloader always gets false here; bOverride only decides whether the
                    // cached-file shortcut above is skipped.
                    intent.putExtra("com.bramemex.lagureligiuje.extra.OVERWRITE", false);
                    // reject HTML responses
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.bramemex.lagureligiuje.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // The key becomes pending only after the download is started; the pending
                    // check at the top then ignores further requests for it.
                    addPendingUrl(key);
                    return true;
                }
            }
        }
        // Reached for a null or empty key, a missing map or unwritable storage. For example, with
        // no other downloads a null key takes the counter from 1 back to 0, a save runs if needed,
        // and the service leaves the foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfNeeded();
            stopForeground(true);
        }
        return false;
    }

    public final boolean downloadSimple(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true once a cached item's delete has been handled or scheduled, before the
     * background delete finishes. It returns false when there is no map, the key is empty, storage
     * is not writable or the item is not cached.
     */
    public final boolean deleteItem(final String key) {
        boolean bResult = false;
        if(currentCache != null && key != null && key.length() > 0 && StorageUtils.isWritable() && currentCache.isCached(key)){
            final String to_del = currentCache.getPath(key);
            if(to_del != null && to_del.length() > 0) {
                File file = new File(to_del);
                if(file.exists()) {
                    FileDeleteTask.FileDeleteCallback cb = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // Runs when the background delete ends. Clearing the flag and setting
                            // READY happen only on success, and a failure leaves the item marked
                            // cached.
                            if(success) {
                                currentCache.setCached(key, false);
                                // update status to ready
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, to_del);
                            } else
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, to_del));
                        }
                    };
                    new FileDeleteTask(cb).execute(to_del);
                } else {
                    // When the file is already gone, the flags are cleared right away and no
                    // DELETED broadcast is sent.
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            bResult = true;
        }
        return bResult;
    }

    /**
     * Returns an empty string after onDestroy, when currentCache is null.
     */
    public final String getCacheDirectory() {
        String dir = "";
        if(currentCache != null) {
            dir = currentCache.getDirectory();
        }
        return dir;
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error_message) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.ERROR_MESSAGE", error_message);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers never get null from this
     * method.
     */
    public final CacheItem getItem(String key) {
        CacheItem cacheItem;
        if(currentCache != null) {
            cacheItem = currentCache.getItem(key);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * Tests only whether the map has an entry for the key, while isItemCached tests the entry's
     * cached flag.
     */
    public final boolean isItemLoaded(String filename) {
        boolean bResult = false;
        if(currentCache != null) {
            bResult = currentCache.contains(filename);
        }
        return bResult;
    }

    public final boolean isItemCached(String filename) {
        boolean bResult = false;
        if(currentCache != null) {
            bResult = currentCache.isCached(filename);
        }
        return bResult;
    }

    public final String getItemPath(String url) {
        String path = "";
        if(currentCache != null) {
            path = currentCache.getPath(url);
        }
        return path;
    }

    public final String getItemFileName(String url) {
        String filename = "";
        if(currentCache != null) {
            filename = currentCache.getFileName(url);
        }
        return filename;
    }

    public final void setItemPriority(String key, int iPriority) {
        if(currentCache != null) {
            currentCache.setPriority(key, iPriority);
        }
    }

    /**
     * The flag set here is the same cached flag that download checks before deciding to fetch a
     * file.
     */
    public final void setItemFlag(String key, boolean bFlag) {
        if(currentCache != null) {
            currentCache.setCached(key, bFlag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemStatusAndPriority(String key, int iPriority, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setPriorityAndStatus(key, iPriority, status);
        }
    }

    /**
     * Only one listener is kept; statusListener forwards each change to it after the broadcast.
     */
    public final void setItemStatusListener(ItemStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Always saves the current map, even when the given filename is not currentFilename.
     */
    final void startSave(String filename) {
        startSaving(filename, currentCache);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void startSaving(String filename, AudioCacheMap cache){
        // A second request for the file already being saved is dropped. The intent carries only
        // the filename, and the map itself goes into the static registry under that name.
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh empty one is registered and filled by a new load. Otherwise
     * the registered map is adopted and, when bMerge is set, takes in the old current entries.
     * currentFilename changes last in both cases.
     */
    final void setCurrentFile(String filename, boolean bMerge) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;

            if (bMerge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    final void loadCache(String filename) {
        // A second request for the file already loading is ignored. A request for a different file
        // replaces loadingFilename, and then only the newer load is tracked.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // A load asked for while a save runs waits until the save ends.
            if(savingFilename != null && savingFilename.length() > 0) {
                queuedFilename = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Sent for ordinary loads and for merge-and-delete loads, with the loaded file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from direct downloader results and from updater results for other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.lagureligiuje.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.lagureligiuje.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.lagureligiuje.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FROM_URI", key);
        intent.putExtra("com.bramemex.lagureligiuje.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; listeners tell them apart only by the FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.lagureligiuje.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.lagureligiuje.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}

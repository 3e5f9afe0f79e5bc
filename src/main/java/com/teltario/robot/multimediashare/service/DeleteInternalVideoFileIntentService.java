/*
 * Background IntentService that, for each non-null intent, runs on its worker thread and tries to
 * delete every entry listed in the video folder under the app's internal files directory,
 * returning nothing to the caller.
 */
package com.teltario.robot.multimediashare.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.teltario.robot.multimediashare.Utils.MediaFileStore;

import java.io.File;

public class DeleteInternalVideoFileIntentService extends IntentService {
    public DeleteInternalVideoFileIntentService() {
        super("DeleteInternalVideoFileIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("aa", "DeleteInternalVideoFileIntentService get Intent");
        if(intent !=null){
            File videoPathName = new File(this.getStoragePath());
            if(videoPathName.isDirectory()){
                String []filenames = videoPathName.list();
                for(int i=0; i<filenames.length; i++){
                    File file = new File(videoPathName,filenames[i]);
                    // The result of delete() is ignored, and File.delete only removes empty
                    // directories, so non-empty subfolders stay.
                    file.delete();
                }
            }
        }
    }

    private String getStoragePath(){
        // The folder is appended by plain string concatenation, so any path separator must come
        // from MediaFileStore.videoFolder itself.
        return this.getFilesDir().getPath() + MediaFileStore.videoFolder;
    }

}

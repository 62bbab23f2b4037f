/*
 * Stand-in for Firebase Storage's FileDownloadTask: completes on the main looper once the object
 * has been copied out, or fails with the copy's error.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Exception error) {
        complete(error == null ? new TaskSnapshot() : null, error);
    }

    /**
     * Empty, unlike Firebase's snapshot with byte counts.
     */
    public class TaskSnapshot {
    }
}

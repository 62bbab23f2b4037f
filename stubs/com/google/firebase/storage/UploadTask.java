/*
 * Stand-in for Firebase Storage's UploadTask: completes on the main looper once the file has been
 * copied into the bucket, or fails with the copy's error.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    UploadTask(Exception error) {
        complete(error == null ? new TaskSnapshot() : null, error);
    }

    /**
     * Empty, unlike Firebase's snapshot with byte counts.
     */
    public class TaskSnapshot {
    }
}

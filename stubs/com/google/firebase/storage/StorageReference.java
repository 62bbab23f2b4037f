/*
 * Stand-in for Firebase Storage's StorageReference: an object's file in the bucket folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    /** Copies the object into destinationFile; the task fails when the object is absent. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(copy(file, destinationFile));
    }

    /** Copies the file that uri names into the bucket as this object. */
    public UploadTask putFile(Uri uri) {
        // Only a file path works here, unlike Firebase, which also reads content URIs.
        return new UploadTask(copy(new File(uri.getPath()), file));
    }

    private static IOException copy(File from, File to) {
        try {
            File parent = to.getAbsoluteFile().getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot make " + parent);
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return e;
        }
    }
}

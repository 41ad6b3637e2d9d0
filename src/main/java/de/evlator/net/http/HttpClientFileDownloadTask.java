package de.evlator.net.http;

import android.support.annotation.NonNull;

import de.evlator.io.FileManager;
import de.evlator.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Target file this task writes the downloaded body to; it is only created or replaced after the
 * body has been fully copied and the stream closed.
 */
public class HttpClientFileDownloadTask extends HttpClientStreamTask {


    @NonNull
    private final File aFile;


    public HttpClientFileDownloadTask (@NonNull final File file) {
        aFile = file;
    }

    /**
     * copies the stream into a temporary file and moves that onto the target file.
     * On failure the temporary file is removed and the task gets a processing error state.
     */
    @Override
    public void onProcess (final InputStream stream) throws IOException {
        // get temp file to be renamed into target file  after downloading
        final File file = FileManager.getInstance().createTempFile();
        // A null temp file skips the download and leaves the task in the processing failure state.
        if (null != file) {
            final FileOutputStream output = new FileOutputStream(file);

            boolean success = false;
            boolean pumped = false;
            try {
                StreamUtil.pump(stream, output);
                pumped = true;
            } finally {
                try {
                    output.close();
                    // only counts if pumping did not throw, as otherwise the exception propagates
                    success = true;
                } catch (final IOException e) {}
                // remove the temp file when pumping threw, as the exception skips the cleanup below
                if (!pumped) FileManager.deleteRecursive(file);
            }

            // The target is touched only after copy and close succeeded, so an interrupted copy
            // never reaches it.
            if (success && FileManager.move(file, aFile, true)) return;

            // cleanup after failure
            FileManager.deleteRecursive(file);
        }

        // Reached when there is no temp file or the close or move failed.
        setErrorState(HttpClientTaskState.FailureProcessing);
    }
}

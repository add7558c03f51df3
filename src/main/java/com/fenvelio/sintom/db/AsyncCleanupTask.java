/*
 * Deletes files in three image cache folders (objects, locations, reports) when the matching image
 * datasource finds no row for the file's name. The task reaches the repository through a weak
 * reference. Before it touches any folder, the repository must be logged in and its database must
 * open. A single running total across all three folders is returned, and each folder also logs its
 * own count. All the work happens in the background step; onPostExecute ignores the total.
 */
package com.fenvelio.sintom.db;

import com.fenvelio.sintom.dao.datasources.LocationImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportImageDatasource;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * AsyncCleanupTask
 * <p/>
 * Removes unused images from repository cache folder when started.
 */
class AsyncCleanupTask extends AsyncTaskExecutorService<String, Integer, Integer> {

    private static final String TAG = "AsyncCleanupTask";

    /**
     * Weak, so a pending task does not keep the repository alive; if the repository has been
     * collected by the time the task runs, nothing is deleted and 0 is returned.
     */
    private final WeakReference<Repository> repositoryRef;

    /**
     * Constructor
     *
     * @param repository The repository that uses this task
     */
    AsyncCleanupTask(final Repository repository) {
        this.repositoryRef = new WeakReference<>(repository);
    }

    /**
     * Deletes cached object, location and report images that are no longer referenced in the database.
     *
     * @param args Not used
     * @return Integer The amount of deleted files
     */
    @Override
    protected Integer doInBackground(String args) {
        // Running total for all three folders: the object loop starts it, and the location and
        // report loops add to it alongside their own per-folder counter.
        int deleteCount = 0;

        final Repository repository = repositoryRef.get();
        // All three checks must pass, and because of short-circuit evaluation TryDatabaseOpen is
        // only attempted for a live, logged-in repository.
        if (repository != null && repository.isLoggedIn() && repository.TryDatabaseOpen()) {


            String objectCachePath = Helper.imagePath(repository.getContext(), "sintomcache/objects/");
            final ObjectImageDatasource objectImages = new ObjectImageDatasource(repository.getDatabase());

            final File objectPath = new File(objectCachePath);
            if (objectPath.exists() && objectPath.isDirectory() && objectPath.listFiles() != null) {
                File[] fileList = objectPath.listFiles();

                for (final File file : fileList) {
                    // A file is kept only when a row is found for its bare name (no directory
                    // part), so any file the datasource cannot match is deleted.
                    if (objectImages.getItemByFilename(file.getName()) == null) {
                        file.delete();
                        deleteCount++;
                    }
                }
                // At this point deleteCount holds only object deletions, since nothing else has
                // added to it yet.
                Log.i(TAG, "Deleted " + deleteCount + " unreferenced object images");

            }
            String locationCachePath = Helper.imagePath(repository.getContext(), "sintomcache/locations/");
            final LocationImageDatasource locationImages = new LocationImageDatasource(repository.getDatabase());

            // Per-folder counter used only for logging; it is reset to 0 before the report folder
            // so each log line shows one folder, while deleteCount keeps the sum.
            int tempCount = 0;
            final File locationPath = new File(locationCachePath);
            if (locationPath.exists() && locationPath.isDirectory()) {
                File[] fileList = locationPath.listFiles();
                // listFiles returns null on an I/O error, so a null listing becomes an empty array
                // and the loop runs zero times.
                for (final File file : fileList != null ? fileList : new File[0]) {
                    if (locationImages.getItemByFilename(file.getName()) == null) {
                        file.delete();
                        tempCount++;
                        deleteCount++;
                    }
                }
                Log.i(TAG, "Deleted " + tempCount + " unreferenced location images");
            }

            String reportCachePath = Helper.imagePath(repository.getContext(), "sintomcache/reports/");
            final ObjectReportImageDatasource reportImages = new ObjectReportImageDatasource(repository.getDatabase());

            tempCount = 0;
            final File reportPath = new File(reportCachePath);
            if (reportPath.exists() && reportPath.isDirectory()) {
                File[] fileList = reportPath.listFiles();

                for (final File file : fileList != null ? fileList : new File[0]) {
                    if (reportImages.getItemByFilename(file.getName()) == null) {
                        file.delete();
                        tempCount++;
                        deleteCount++;
                    }
                }
                Log.i(TAG, "Deleted " + tempCount + " unreferenced report images");
            }
        }
        // Example: 3 unreferenced object files, 2 location files and 1 report file give 3 + 2 + 1
        // = 6; a missing repository or a failed check gives 0.
        return deleteCount;
    }

    /**
     * Called after thread has finished. Nothing to do here.
     *
     * @param deleteCount The amount of deleted files
     */
    @Override
    protected void onPostExecute(final Integer deleteCount) {
    }
}

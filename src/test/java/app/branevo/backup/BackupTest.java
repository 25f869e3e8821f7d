/*
 * Tests the backup paths by driving each scheduler by hand: the periodic sync work in WorkManager,
 * the user-started long job in JobScheduler, the worker used instead below Android 14, and the
 * media-change job. Each test puts photos in the fake media library and pairs with the test server
 * with the camera folder on, using Phone. It then starts one path and checks the assets the server
 * holds and the status text the app writes to its preferences. The sync helper reads the unique
 * work under Scheduler.SYNC, which the tests expect Scheduler.configure to have queued.
 */
package app.branevo.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends Phone {
    /**
     * Lists every WorkInfo kept under the unique name Scheduler.SYNC, cancelled entries included;
     * get() waits for the query's future.
     */
    List<WorkInfo> sync() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(Scheduler.SYNC).get();
    }

    @Test public void automaticBackupUploadsNewPhotosAndResumesAnInterruptedUpload() throws Exception {
        // 1,500,000 bytes is more than one 1,048,576-byte chunk, so the large photo needs a second
        // chunk while the small one fits in one; different seeds give different bytes and so
        // different hashes.
        byte[] large = bytes(1_500_000, 2), small = bytes(5_000, 3);
        media.add("large.jpg", large, System.currentTimeMillis());
        media.add("small.jpg", small, System.currentTimeMillis());
        pairWithCamera();
        // An earlier pass sent the first chunk of the large photo before it was cut off.
        Api api = new Api(settings);
        // Opens an upload session on the server directly, under a source id of its own, and it is
        // left unfinished.
        JSONObject plan = api.request("POST", "/api/v1/uploads", new JSONObject()
                .put("sha256", sha256(large)).put("size", large.length).put("source_id", "earlier"));
        // After this first chunk from offset 0, 1,500,000 − 1,048,576 = 451,424 bytes of the large
        // photo are still missing, which the sync work has to send.
        api.chunk(plan.getString("upload_id"), 0, large, 1_048_576);

        Scheduler.configure(app);
        // The test WorkManager holds work until its constraints are reported as met, so this is
        // what lets the first SYNC entry run.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(sync().get(0).getId());
        await(() -> server.assets.size() == 2);
        // No upload session is left open on the server, so the interrupted one did not stay
        // behind.
        assertTrue(server.uploads.isEmpty());
        assertNotNull(server.held(sha256(large), large.length));
        assertNotNull(server.held(sha256(small), small.length));
        assertEquals("Backup is up to date", settings.prefs.getString("status", ""));
    }

    /**
     * FullBackup.start schedules a job, and the test then plays the system's part: it builds the
     * service and calls onStartJob with that pending job's parameters.
     */
    @Test public void backUpNowRunsTheLongJobAndItsNotificationPausesIt() throws Exception {
        media.add("photo.jpg", bytes(20_000, 4), System.currentTimeMillis());
        pairWithCamera();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue(FullBackup.start(app));
        JobInfo job = jobs.getPendingJob(FullBackup.JOB);
        // The job's extras carry the same request number that settings holds at this point.
        assertEquals(settings.fullRequest(), job.getExtras().getLong("request"));
        FullBackupJob service = Robolectric.buildService(FullBackupJob.class).create().get();
        assertTrue(service.onStartJob(parameters(job)));
        // onStartJob returned true, so the work carries on off the calling thread, and the test
        // polls until the service reports the job finished.
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(1, server.assets.size());
        // A finished run clears the stored request back to 0.
        assertEquals(0, settings.fullRequest());

        assertTrue(FullBackup.start(app));
        // The first action on the progress notification is the pause; sending its PendingIntent
        // and idling the main looper delivers it to the app.
        BackupNotifications.progress(app).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, settings.fullRequest());
        // Pausing clears the stored request and cancels the pending job.
        assertNull(jobs.getPendingJob(FullBackup.JOB));
        assertEquals("Backup paused", settings.prefs.getString("last_stop", ""));
    }

    @Test public void theLongBackupBelowAndroid14HandsBackToTheSyncWork() throws Exception {
        media.add("photo.jpg", bytes(20_000, 5), System.currentTimeMillis());
        pairWithCamera();
        // As FullBackup.start does below Android 14: a stored request, and no sync work meanwhile.
        long request = settings.requestFull();
        // Runnable::run as the executor runs the worker on the test thread, and the input data
        // carries the request number the way FullBackup.start would.
        FullBackupWorker worker = TestWorkerBuilder.from(app, FullBackupWorker.class, Runnable::run)
                .setInputData(new Data.Builder().putLong("request", request).build()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals(1, server.assets.size());
        assertEquals(0, settings.fullRequest());
        // Even though no sync work was queued before, a successful worker leaves the SYNC work
        // queued again.
        assertEquals(WorkInfo.State.ENQUEUED, sync().get(0).getState());
    }

    @Test public void newMediaHandsOverToTheSyncWork() throws Exception {
        pairWithCamera();
        Scheduler.configure(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Scheduler.configure registers this job to watch for media changes.
        JobInfo watch = jobs.getPendingJob(Scheduler.WATCH);
        // Cancelling SYNC first means any queued SYNC entry seen later must come from the media
        // job; cancelled entries stay listed, which is why the check reads the last one.
        WorkManager.getInstance(app).cancelUniqueWork(Scheduler.SYNC).getResult().get();
        MediaChangedJob service = Robolectric.buildService(MediaChangedJob.class).create().get();
        assertTrue(service.onStartJob(parameters(watch)));
        await(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(WorkInfo.State.ENQUEUED, sync().get(sync().size() - 1).getState());
        // The watch job is pending again after it runs, so later media changes still trigger it.
        assertNotNull(jobs.getPendingJob(Scheduler.WATCH));
        assertTrue(settings.prefs.getLong("last_media_trigger", 0) > 0);
    }
}

package at.drei.cloud.service.upload;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import at.drei.cloud.DreiCloudApplication;

/**
 * Service used to schedule camera upload.
 */
public class CameraUploadLoopService extends JobService {

    /** Tag for log outputs. */
    private static final String LOG_TAG = CameraUploadLoopService.class.getSimpleName();

    /** Job id constant. */
    private static final int JOB_ID = 1;

    /** Our application global state instance. */
    private DreiCloudApplication mApplication;

    /**
     * If the application object is not a DreiCloudApplication, mApplication stays null and
     * onStartJob ends every run without starting an upload.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to our application instance
        Application application = getApplication();
        if (application instanceof DreiCloudApplication) {
            mApplication = (DreiCloudApplication) application;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (mApplication == null) {
            Log.d(LOG_TAG, "Could not get application context! Aborting camera upload ...");
            return false;
        }

        // Start camera upload
        mApplication.startCameraUpload();

        // Returning false reports this run as finished on return, so the scheduler keeps no work
        // pending for it. The periodic schedule still fires again at the next interval.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks for no retry of this run; the periodic schedule is unaffected.
        return false;
    }

    /**
     * Does nothing if a job with JOB_ID is already pending, so a new intervalMs is ignored here;
     * use reschedule to change it. JOB_ID must differ from the id 2 used by CameraUploadService,
     * because both jobs share this app's job id space.
     */
    public static void schedule(Context context, long intervalMs) {
        // Get a reference to the system job scheduler service
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Check if camera upload job is already scheduled
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                Log.d(LOG_TAG, "Camera upload loop job is already scheduled.");
                return;
            }
        }

        // Create a component name for this job service
        ComponentName name = new ComponentName("at.drei.cloud",
                CameraUploadLoopService.class.getName());

        // Set up job parameters
        int networkType = JobInfo.NETWORK_TYPE_ANY;
        // On newer platform versions the scheduler raises periodic intervals below its minimum
        // period up to that minimum.
        JobInfo job = new JobInfo.Builder(JOB_ID, name)
                .setPeriodic(intervalMs)
                .setRequiredNetworkType(networkType)
                .build();

        // Schedule job
        scheduler.schedule(job);
        Log.d(LOG_TAG, "Camera upload loop job was scheduled.");
    }

    /**
     * Unscheduling must come first; otherwise schedule finds the pending job and returns, keeping
     * the old interval.
     */
    public static void reschedule(Context context, long intervalMs) {
        unschedule(context);
        schedule(context, intervalMs);
    }

    public static void unschedule(Context context) {
        // Get a reference to the system job scheduler service
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Cancel camera upload job (if it is scheduled)
        scheduler.cancel(JOB_ID);
        Log.d(LOG_TAG, "Camera upload loop job was unscheduled.");
    }

}

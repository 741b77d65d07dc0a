/*
 * Runs the app's background schedule on one shared single-thread executor: a one-shot maintenance
 * clean, a repeating update check per app, and ad-hoc checks or tasks. The maintenance clean and
 * the repeating checks are recorded in scheduledTasks under a string key together with their
 * futures, so a later schedule call for the same key cancels the pending run before adding a new
 * one. Because one thread runs everything, a long-running check delays every other queued task.
 */
package com.nortarix.jps.service;

import android.util.Log;

import com.nortarix.jps.AppUpdateDetails;
import com.nortarix.jps.AppUpdateProcess;
import com.nortarix.jps.Constants;
import com.nortarix.jps.state.AppState;

import java.text.DateFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Basic task scheduling service for the periodic update availability checks and the
 * maintenance cleaning of downloads.
 */
public class TaskSchedulingService {
    private static final String TAG = "JPS TaskSchedulingService";

    /**
     * Created eagerly when the class loads, and the constructor reads AppState, so AppState must
     * be usable before the first get() call.
     */
    private static final TaskSchedulingService SINGLETON = new TaskSchedulingService();

    private final ScheduledExecutorService taskExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cancelling never removes an entry; each key stays mapped to its last TaskAndPromise.
     */
    private final Map<String, TaskAndPromise> scheduledTasks = new HashMap<>(2);

    public static TaskSchedulingService get() {
        return SINGLETON;
    }

    private TaskSchedulingService() {
        scheduleMaintenanceCleaning();
    }

    public void scheduleMaintenanceCleaning(){
        long cleanerDownloadTime =  AppState.get().getNextScheduledMaintenanceCleanDate();

        Log.i(TAG, "Scheduling Cleaning Maintenance for: "+ DateFormat.getDateTimeInstance().format(cleanerDownloadTime));

        Optional.ofNullable(scheduledTasks.get(Constants.SCHEDULE_MAINTENANCE_CLEANING_KEY))
                .ifPresent(previousTask -> previousTask.promise.cancel(false));

        long nowMS = Instant.now().toEpochMilli();

        // Delay is the target minus now, e.g. a target 30 minutes ahead gives 1,800,000 ms; a
        // target already past gives a negative delay, which the executor treats as run at once.
        long cleanerDownloadDelay = cleanerDownloadTime - nowMS;

        // One-shot: nothing here reschedules it after it runs, so scheduleMaintenanceCleaning must
        // be called again for the next date.
        final ScheduledFuture<?> promise = taskExecutor.schedule(
          AppState::cleanLauncher, cleanerDownloadDelay, TimeUnit.MILLISECONDS);

        scheduledTasks.put(Constants.SCHEDULE_MAINTENANCE_CLEANING_KEY, new TaskAndPromise(
                AppState::cleanLauncher, promise));

    }

    /** Wait a short time for download process to settle, then recheck the update availability.
     * This will help kick off any other need processes to follow-up on this change.
     */
    public void scheduleImmediateAvailabilityCheck(AppUpdateDetails appUpdateDetails) {
        AppUpdateProcess recheck = AppUpdateProcess.startBuilding(appUpdateDetails)
                .ignoreRemoteLastModified()
                .forcePromptUpdate()
                .defaultOnReadyToInstall()
                .build();
        // Not stored in scheduledTasks, so cancelUpdateAvailabilityChecksForApp can't stop it, and
        // repeated calls queue one recheck each.
        taskExecutor.schedule(recheck::kickOff, 5L, TimeUnit.SECONDS);
        Log.d(TAG, "In 5 seconds, rechecking of: "+appUpdateDetails.getAppId());
    }

    /** Schedules the attached task to run periodically with a fixed delay
     */
    public void scheduleUpdateAvailabilityCheck(String appId, AppUpdateProcess checkUpdateTask) {
        String taskId = buildTaskIdentifier(appId, TaskActivity.UPDATE_AVAILABILITY_CHECK);
        cancelPreviousTask(taskId);

        // With a fixed delay, the interval counts from the end of one run to the start of the
        // next; if kickOff throws, the executor suppresses all later runs of this task.
        final ScheduledFuture<?> promise = taskExecutor.scheduleWithFixedDelay(
          checkUpdateTask::kickOff,
          Constants.UPDATE_CHECK_INITIAL_DELAY, Constants.SEVEN_HOUR_DURATION_MILLIS, TimeUnit.MILLISECONDS
        );

        scheduledTasks.put(taskId, new TaskAndPromise(checkUpdateTask::kickOff, promise));
    }

    public void runUpdateAvailabilityCheckNow(AppUpdateProcess checkUpdateTask) {
        // Queued behind whatever the single thread is running, and not recorded, so it can't be
        // cancelled by app id.
        taskExecutor.submit(checkUpdateTask::kickOff);
    }

    public void runSimpleTask(Runnable task) {
        taskExecutor.submit(task);
    }

    public void modifyUpdateAvailabilityCheckTiming(String appId, long initialDelay, long interval) {
        String taskId = buildTaskIdentifier(appId, TaskActivity.UPDATE_AVAILABILITY_CHECK);

        TaskAndPromise previousTaskHandlers = scheduledTasks.get(taskId);
        if (previousTaskHandlers != null) {
            cancelPreviousTask(taskId);

            // Reuses the stored Runnable with the new timing; since cancelled entries stay in the
            // map, this also restarts checks that cancelUpdateAvailabilityChecksForApp had
            // stopped.
            ScheduledFuture<?> promise = taskExecutor.scheduleWithFixedDelay(
              previousTaskHandlers.task, initialDelay, interval, TimeUnit.MILLISECONDS);

            scheduledTasks.put(taskId, new TaskAndPromise(previousTaskHandlers.task, promise));
        }
        else {
            Log.w(TAG, "No taskPromise found for taskPromise ID "+taskId+"; nothing will change");
        }
    }

    public void cancelUpdateAvailabilityChecksForApp(String appId) {
        cancelPreviousTask(buildTaskIdentifier(appId, TaskActivity.UPDATE_AVAILABILITY_CHECK));
    }

    private String buildTaskIdentifier(String appId, TaskActivity taskType) {
        // For example, appId "a" gives "a:UPDATE_AVAILABILITY_CHECK".
        return appId + ":" + taskType.name();
    }

    private void cancelPreviousTask(String taskId) {
        // cancel(false) lets a run already in progress finish and only drops future runs.
        Optional.ofNullable(scheduledTasks.get(taskId))
                .ifPresent(previousTask -> previousTask.promise.cancel(false));
    }

    private enum TaskActivity{
        UPDATE_AVAILABILITY_CHECK
    }

    /**
     * Keeps the Runnable beside its future so modifyUpdateAvailabilityCheckTiming can reschedule
     * the same work without the caller supplying it again.
     */
    private static class TaskAndPromise {
        private final Runnable task;
        private final Future<?> promise;

        private TaskAndPromise(Runnable task, Future<?> promise) {
            this.task = task;
            this.promise = promise;
        }
    }
}

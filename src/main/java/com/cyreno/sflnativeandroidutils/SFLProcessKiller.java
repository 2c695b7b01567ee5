/*
 * Kills the app's process once it has had no resumed activity for a set number of seconds.
 * Lifecycle callbacks, registered on the main activity's Application, keep one list of activities
 * created but not yet destroyed and one of activities resumed but not yet paused. A pause removes
 * the activity from the resumed list and restarts the countdown; a resume cancels it. When the
 * countdown ends with nothing resumed, every listed activity is finished and the process is
 * killed; otherwise the countdown starts again.
 */
package com.cyreno.sflnativeandroidutils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SFLProcessKiller
{
    /**
     * Set by each constructor call, so it refers to the most recently built killer.
     */
    public static SFLProcessKiller instance;

    private Handler processKillHandler;
    private List<Activity> aliveActivityList = new ArrayList<Activity>();
    private List<Activity> activeActivityList = new ArrayList<Activity>();
    private Activity mainActivity;
    /**
     * Zero or a negative value means the countdown is never started.
     */
    private int processKillTimeSeconds;
    private boolean enableLogging;

    public SFLProcessKiller (Activity mainActivity, int timeSeconds, boolean enableLogging)
    {
        instance = this;
        this.mainActivity = mainActivity;
        this.processKillTimeSeconds = timeSeconds;
        this.enableLogging = enableLogging;

        if (mainActivity != null)
        {
            // The main activity is already created and resumed before the callbacks are
            // registered, so it is added to both lists by hand.
            aliveActivityList.add (mainActivity);
            activeActivityList.add (mainActivity);
            Application application = mainActivity.getApplication ();
            if (application != null)
            {
                // With a null main activity nothing is registered, so the timer never runs.
                application.registerActivityLifecycleCallbacks (lifecycleCallbacks);
            }
        }
    }

    private void startProcessKillTimer ()
    {
        if (enableLogging)
        {
            Log.i ("SFLProcessKiller", "Starting process kill timer");
        }

        try
        {
            if (processKillTimeSeconds > 0)
            {
                if (processKillHandler == null)
                {
                    // Handler() binds to the calling thread's looper; lifecycle callbacks run on
                    // the main thread, so the kill task runs there too.
                    processKillHandler = new Handler ();
                }

                // Pending posts are removed first so that at most one kill task is queued, and
                // each pause restarts the full countdown.
                processKillHandler.removeCallbacksAndMessages (null);
                // The product is computed as an int: 300 seconds gives a delay of 300000 ms.
                processKillHandler.postDelayed (processKillTask, processKillTimeSeconds * 1000);
            }
        }
        catch (Throwable ex)
        {
            if (enableLogging)
            {
                Log.e ("SFLProcessKiller", "Exception", ex);
            }
        }
    }

    private void clearProcessKillTimer ()
    {
        if (enableLogging)
        {
            Log.i ("SFLProcessKiller", "Clearing process kill timer");
        }

        try
        {
            if (processKillHandler != null)
            {
                // This removes every pending post on the handler, which is only the kill task.
                processKillHandler.removeCallbacksAndMessages (null);
            }
        }
        catch (Throwable ex)
        {
            if (enableLogging)
            {
                Log.e ("SFLProcessKiller", "Exception", ex);
            }
        }
    }

    private void die ()
    {
        try
        {
            // Killing the app's own PID ends the process at once; any exception is ignored.
            android.os.Process.killProcess (android.os.Process.myPid ());
        }
        catch (Throwable e) {}
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks =
        new Application.ActivityLifecycleCallbacks ()
        {
            @Override
            public void onActivityPaused (Activity activity)
            {
                // When the app switches activities, the old one pauses before the new one resumes,
                // so the timer started here is cleared a moment later.
                activeActivityList.remove (activity);
                startProcessKillTimer ();
            }

            @Override
            public void onActivityResumed (Activity activity)
            {
                // The contains check stops the main activity, seeded in the constructor, from
                // being listed twice when it resumes again.
                if (!activeActivityList.contains (activity))
                {
                    activeActivityList.add (activity);
                }
                clearProcessKillTimer ();
            }

            @Override
            public void onActivityStarted (Activity activity)
            {
            }

            @Override
            public void onActivityStopped (Activity activity)
            {
            }

            @Override
            public void onActivityCreated (Activity activity, Bundle bundle)
            {
                // Only activities created after registration arrive here, so the seeded main
                // activity is not added a second time.
                aliveActivityList.add (activity);
            }

            @Override
            public void onActivityDestroyed (Activity activity)
            {
                aliveActivityList.remove (activity);
            }

            @Override
            public void onActivitySaveInstanceState (Activity activity, Bundle bundle)
            {
            }
        };

    private Runnable processKillTask = new Runnable ()
    {
        @Override
        public void run ()
        {
            try
            {
                if (enableLogging)
                {
                    for (Activity activity : aliveActivityList)
                    {
                        Log.i ("SFLProcessKiller", "Process kill task, alive activity = " + activity.toString ());
                    }
                }

                // If an activity is still resumed when the timer fires, the process is kept and
                // the countdown is scheduled again.
                if (activeActivityList.size () > 0)
                {
                    startProcessKillTimer ();
                }
                else
                {
                    for (Activity activity : aliveActivityList)
                    {
                        // Every activity still alive is finished before the process is killed.
                        activity.finish ();
                    }
                    die ();
                }
            }
            catch (Throwable e)
            {
                if (enableLogging)
                {
                    Log.e ("SFLProcessKiller", "Exception", e);
                }
            }
        }
    };
}

/*
 * Stand-in for the Android system's job scheduler on the Robolectric host, which records the jobs
 * of a JobIntentService but never runs them: enqueued work is handed at once to a new instance of
 * the service, created through Robolectric, and the instance is destroyed when onHandleWork
 * returns. It lives in JobIntentService's package to reach the protected onHandleWork.
 */
package androidx.core.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(JobIntentService.class)
public class ShadowJobIntentService extends ShadowService {

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) throws ClassNotFoundException {
        Class<? extends JobIntentService> serviceClass =
                Class.forName(component.getClassName()).asSubclass(JobIntentService.class);
        ServiceController<? extends JobIntentService> controller = Robolectric.buildService(serviceClass, work).create();
        controller.get().onHandleWork(work);
        controller.destroy();
    }
}

/*
 * Creates PlaybackService under Robolectric and registers the binder it returns for the
 * session-interface intent under that service's component, so a later bindService to it receives
 * this binder; destroy ends the service and then drains the main looper.
 */
package com.branetia.app.testing

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import com.branetia.app.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays Android's part for bindService(PlaybackService): Robolectric's own bind hands media3 a null component. */
class SessionFixture {
    val serviceController: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create()

    init {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes construction fail at once if the service gives no binder for this action.
        val binder = serviceController.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    fun destroy() { serviceController.destroy(); idle() }
}

/*
 * Switches audio between earpiece and speaker from proximity readings. start() saves the audio
 * state and registers a listener at game rate. A near reading forces the earpiece; any other
 * reading applies the handset-or-speaker choice from the user store. stop() unregisters the
 * listener and restores the saved state, and a null sensorManager marks the stopped state so that
 * start and stop pair up.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.util.AudioRouter;

public class ProximitySensorController {

    private SensorManager sensorManager;

    SensorEventListener listener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            if ((event.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
                float distance = event.values[0];
                // A reading counts as near only within [0, maximum range); with a maximum range of
                // 5, a reading of 0 is near and a reading of 5 is far.
                boolean near = (distance >= 0.0 && distance < sensor.getMaximumRange());
                if (near) {
                    onNear();
                } else {
                    refreshProximityState();
                }
            }
        }
    };

    Sensor sensor;

    public ProximitySensorController() {

    }

    public void start() {

        // Only the first start() after construction or after stop() does anything, so a repeated
        // call neither saves the audio state twice nor adds a second listener.
        if (this.sensorManager == null) {
            AudioRouter.saveAudioState();
            this.sensorManager = (SensorManager) RCSAppContext.getInstance().getContext()
                    .getSystemService(Context.SENSOR_SERVICE);
            this.sensor = sensorManager.getDefaultSensor(8);
            this.sensorManager.registerListener(this.listener, this.sensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }

    }

    final void refreshProximityState() {

        // If the app context, its setting manager or its user store is missing, the audio route
        // stays as it is.
        if (RCSAppContext.getInstance() != null
                && RCSAppContext.getInstance().getSettingManager() != null
                && RCSAppContext.getInstance().getSettingManager().getAltStore() != null) {
            if (RCSAppContext.getInstance().getSettingManager().getAltStore().isUseHandset())
                AudioRouter.enableEarpiece();
            else
                AudioRouter.enableSpeaker();
        }

    }

    final void onNear() {
        AudioRouter.enableEarpiece();
    }

    public void stop() {

        if (this.sensorManager != null) {
            if (this.listener != null)
                this.sensorManager.unregisterListener(this.listener);
            AudioRouter.restoreAudioState();
        }
        // Clearing the manager lets a later start() save the audio state and register again.
        this.sensorManager = null;
    }
}

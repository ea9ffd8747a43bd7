/*
 * Forwards Android accelerometer readings to native code through one shared instance. Starting
 * registers it with the system sensor service at a delay picked from the requested framerate. Each
 * reading's three axis values and nanosecond timestamp then go, with the stored native handle, to
 * a native method. The handle must be set to a nonzero value first, or readings are dropped.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AndroidAccelerometerBridge implements SensorEventListener {
    private static final String TAG = "AndroidAccelerometerBridge";
    private static AndroidAccelerometerBridge sInstance;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Zero means no native receiver is attached, so onSensorChanged skips forwarding.
     */
    private long nativeHandle = 0;

    private AndroidAccelerometerBridge() {}

    public static synchronized AndroidAccelerometerBridge getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidAccelerometerBridge();
        }
        return sInstance;
    }

    public final void setNativeHandle(long handle) {
        this.nativeHandle = handle;
    }

    public final void startAccelerometer(int targetFramerate) {
        Context context = ShenaiSdkAndroid.GetActivity();
        if (context == null) {
            return;
        }

        // The service is looked up once and cached; a missing context or failed lookup returns
        // silently without registering.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) {
                return;
            }
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return;
        }

        // Map sample rate: >= 100 -> fastest, <= 15 -> normal, else game
        int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
        // A target of 30 keeps the game delay; 120 gets fastest, and 10 gets normal.
        if (targetFramerate >= 100) {
            sensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
        } else if (targetFramerate <= 15) {
            sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
        }

        sensorManager.registerListener(this, accelerometer, sensorDelay);
    }

    public final void stopAccelerometer() {
        // Does nothing unless a start call got as far as looking up the accelerometer.
        if (sensorManager != null && accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Guards against events from any other sensor type reaching the native side.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];
        long tsNs = event.timestamp;
        if (nativeHandle != 0) {
            nativeOnAccelerometerData(nativeHandle, ax, ay, az, tsNs);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }

    private static native void nativeOnAccelerometerData(long nativeHandle, float ax, float ay, float az, long tsNs);
}

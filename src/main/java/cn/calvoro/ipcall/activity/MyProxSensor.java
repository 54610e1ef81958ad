package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns proximity readings into open/close screen callbacks for the listener.
 */
class MyProxSensor implements SensorEventListener {

    private final SensorManager mSensorManager;
    private Sensor mProxSensor;                  //距离传感器
    private float mMaxRange;                     //最大距离, read as "nothing near"
    private Listener mListener;                  //调用对方

    interface Listener {
        void openScreen();

        void closeScreen();
    }

    MyProxSensor(Context context, Listener listener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mListener = listener;
    }

    //激活传感器; a second start() while running, or a device without the sensor, does nothing
    void start() {
        if (mSensorManager == null || mProxSensor != null) {
            return;
        }
        mProxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (mProxSensor == null) {
            return;
        }
        mMaxRange = mProxSensor.getMaximumRange();
        mSensorManager.registerListener(this, mProxSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    //关闭距离传感器监听
    void stop() {
        if (mSensorManager == null || mProxSensor == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
        mProxSensor = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the distance in cm; a reading at the maximum range means nothing is near.
        if (event.values[0] < mMaxRange) {
            mListener.closeScreen();
        } else {
            mListener.openScreen();
        }
    }

}

/*
 * Wraps the device light sensor for one caller. start registers this object as the sensor
 * listener; each reading then becomes an openScreen call when bright or a closeScreen call when
 * dim; stop unregisters it.
 */
package cn.calvoro.ipcall.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class MyLightSensor implements SensorEventListener {

    private final SensorManager mSensorManager;
    private Sensor mLightSensor;                 //光线判断传感器
    private Listener mListener;                  //调用对方

    interface Listener {
        void openScreen();

        void closeScreen();
    }

    //上下文参数与调用函数
    MyLightSensor(Context context, Listener listener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mListener = listener;
    }

    //激活传感器
    void start() {
        if (mSensorManager == null) {
            return;
        }
        // A non-null sensor means the listener is already registered, so repeated start calls
        // register only once; a device without a light sensor registers nothing.
        if (mLightSensor == null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mLightSensor == null) {
                return;
            }
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    //关闭光线传感器监听
    void stop() {
        if (mSensorManager == null || mLightSensor == null) {
            return;
        }
        mSensorManager.unregisterListener(this);
        // Cleared so that a later start looks the sensor up and registers again.
        mLightSensor = null;
    }

    @Override
    //实现环境传感器重写该方法
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    //感应器数值变化事件
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // values[0] is ambient light in lux: a reading of 150 calls openScreen, 40 calls
        // closeScreen, and exactly 100 counts as bright.
        if (values[0] >= 100.0f) {
            mListener.openScreen();
        } else {
            mListener.closeScreen();
        }
    }

}

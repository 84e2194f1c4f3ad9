/*
 * Callback implementation that keeps the activity given at construction, stored under its
 * BaseActivity type.
 */
package app.backnav;

import callbacks.Callback;
import com.torsatec.MainActivity;

public final class DeviceListener implements Callback {

    public final BaseActivity activity;

    public DeviceListener(MainActivity activity) {
        this.activity = activity;
    }
}

/*
 * Turns off the Dolby effect once a bound Dolby service connects, then unbinds right away, so each
 * bind is used once. It reaches the service by reflection on the IDolbyMobileSystemInterface stub,
 * wrapping the binder with asInterface and then calling getEffectOn and setEffectOn by name. Any
 * exception from these calls is printed and swallowed.
 */
package com.mividex.driver.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mividex.driver.cpuinfo.DebugLog;

import java.lang.reflect.Method;

final class DolbyServiceConnection
        implements ServiceConnection {

    final VolumeController.DolbyConnector owner;

    DolbyServiceConnection(VolumeController.DolbyConnector connector) {
        owner = connector;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        DebugLog.logInfo();
        if (service != null) {
            //当成功获取到dolby的binder之后，判断dolby效果是否打开；
            DebugLog.logInfo();
            try {
                // The stub class is looked up by name at run time; where it does not exist,
                // Class.forName throws and the catch below ends the attempt.
                Class<?> stubClass = Class.forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
                Method asInterface = stubClass.getMethod("asInterface", new Class[]{IBinder.class});
                if (!asInterface.isAccessible()) {  // check if accessible
                    asInterface.setAccessible(true);
                }
                Object binder = asInterface.invoke(stubClass, new Object[]{service});
                if (binder == null) {
                    DebugLog.logInfo();
                } else {
                    Method[] methods = binder.getClass().getMethods();
                    if (methods != null) {
                        // getMethods returns methods in no fixed order, so whether setEffectOn
                        // runs before a getEffectOn result of off triggers the break depends on
                        // that order.
                        for (Method method : methods) {
                            if (method.getName().equals("getEffectOn")) {
                                boolean dobly_is_on = (Boolean) method.invoke(binder);
                                if (!dobly_is_on) {
                                    DebugLog.logInfo();
                                    break;
                                }
                            } else if (method.getName().equals("setEffectOn")) {
                                method.invoke(binder, false);
                                DebugLog.logInfo();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs whether or not a usable binder was obtained, releasing the binding held through the
        // owner's connection.
        owner.mContext.unbindService(owner.mConnection);
    }

    public final void onServiceDisconnected(ComponentName name) {
        DebugLog.logInfo();
    }
}

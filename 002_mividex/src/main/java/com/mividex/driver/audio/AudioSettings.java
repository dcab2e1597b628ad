/*
 * Controls the music stream through AudioManager for the audio link. The volume in effect at
 * construction is remembered; raiseVolume and adjustVolume move the volume to fixed levels, and
 * restoreVolume puts the remembered value back. disableEffects tries to switch off sound
 * processing in several ways: it unloads sound effects, uses a bound effect service reached by
 * reflection, sends a broadcast, and sets a parameter on one manufacturer's devices.
 */
package com.mividex.driver.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.mividex.util.LogUtil;

import java.lang.reflect.Method;

public class AudioSettings {

    private static final String tag = AudioSettings.class.getSimpleName();
    private Context context = null;
    private AudioManager audioManager;
    /**
     * Captured only once, so restoreVolume always returns to this value and ignores any change the
     * user made later.
     */
    private int originalVolume;

    public AudioSettings(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final boolean isHeadsetPlugged() {
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * Targets two steps below the stream maximum, for example 13 when the maximum is 15. If
     * reading the volume back shows a lower value, it sets the volume again with the volume UI
     * shown.
     */
    public final void raiseVolume() {

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int prefVolume = maxVolume - 2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < prefVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefVolume,
                    AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * With a maximum of 15, a mode with bit 0x4000 set asks for 15 and any other mode asks for 13.
     * Nothing is written when the volume already matches the target. The do-while(false) exists
     * only so that break can skip the remaining steps.
     */
    public final void adjustVolume(int mode) {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        do {
            // bit 0x4000 requests the maximum volume
            if ((mode & 0x4000) != 0) {
                if (currentVolume == maxVolume) {
                    break;
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                break;
            }

            if (currentVolume == maxVolume - 2) {
                break;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 2,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } while (false);
    }

    public final void restoreVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Sends the broadcast with enable set to 0. On devices whose Build.MANUFACTURER matches one
     * name, ignoring case, it also sets the toMono parameter to 0.
     */
    public final void disableEffects() {

        audioManager.unloadSoundEffects();
        // Each call creates a new controller that unbinds itself once connected, so every call
        // binds again.
        new DolbyController(context).bindDolbyService();

        Intent intent = new Intent("com.xiaomi.action_dolby_update");
        intent.putExtra("enable", 0);
        context.sendBroadcast(intent);

        if ("samsung".compareToIgnoreCase(Build.MANUFACTURER) == 0) {
            audioManager.setParameters("toMono=0");
        }
    }

    private static final class DolbyController {

        private Context context = null;

        public DolbyController(Context context) {
            this.context = context.getApplicationContext();
        }

        public final void bindDolbyService() {
            try {
                Intent intent = new Intent("android.media.dolby.IDolbyMobileSystemInterface");
                // A failed bind is only logged, and disableEffects carries on.
                boolean result = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

                if (result == false) {
                    LogUtil.d(tag, "bind service failed");
                } else {
                    LogUtil.d(tag, "bind service success");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private ServiceConnection connection = new ServiceConnection() {

            public void onServiceDisconnected(ComponentName className) {
                LogUtil.d(tag, "dolby service disconnected");
            }

            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtil.d(tag, "dolby service connected");

                if (service != null) {
                    doWithService(service);
                }

                // Unbinds straight after this one use, even when the binder was null.
                context.unbindService(connection);
            }

            // The service interface is reached through the Stub's asInterface by reflection, so
            // this code needs no compile-time access to it. Any reflection failure is caught and
            // logged.
            private void doWithService(IBinder service) {
                LogUtil.d(tag, "try to close dolby effect");

                try {
                    Class<?> dolby = Class
                            .forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
                    Method method = dolby.getMethod("asInterface", new Class[]{IBinder.class});
                    if (!method.isAccessible()) {
                        method.setAccessible(true);
                    }

                    Object dolbyInterface = method.invoke(dolby, new Object[]{service});
                    if (dolbyInterface == null) {
                        LogUtil.d(tag, "dolby service interface is null");
                        return;
                    }

                    Method[] methods = dolbyInterface.getClass().getMethods();

                    if (methods != null) {
                        // Methods are matched by name only. If getEffectOn returns false the loop
                        // ends. When setEffectOn is met, it is called with false.
                        for (Method m : methods) {

                            if (m.getName().equals("getEffectOn")) {
                                boolean inUse = (Boolean) m.invoke(dolbyInterface);
                                if (!inUse) {
                                    LogUtil.d(tag, "dolby effect is already off");
                                    break;
                                }

                            } else if (m.getName().equals("setEffectOn")) {
                                m.invoke(dolbyInterface, false);
                                LogUtil.d(tag, "dolby effect is now off");
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }
}

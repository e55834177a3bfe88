/*
 * Exposes to React Native JavaScript a set of promise-returning methods that hand requests to
 * other installed apps: playing music from a search query, opening a prefilled calendar event,
 * creating a note and starting a countdown timer. Each method builds an implicit Intent, asks the
 * PackageManager whether any activity can handle it, then either starts that activity and resolves
 * the promise or rejects it without starting anything. No state is kept between calls, so the
 * methods can be called in any order.
 */
package com.misalio.agentosintegrations;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AgentOSIntegrations extends ReactContextBaseJavaModule {
    public AgentOSIntegrations(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "AgentOSIntegrations";
    }

    @ReactMethod
    public void playMusic(String text, Promise promise) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        intent.putExtra(android.app.SearchManager.QUERY, text);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
                MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        // Activities here are started from the application context rather than an Activity, which
        // Android only permits with FLAG_ACTIVITY_NEW_TASK, so every intent in this class sets it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            ContextCompat.startActivity(getReactApplicationContext(), intent, null);
            promise.resolve(null);
        } else {
            promise.reject("ERROR", "There are no apps on your phone that can handle this action.");
        }
    }

    @ReactMethod
    public void createEvent(String summary, String description, boolean allDay, String startDate, String endDate,
            Promise promise) {
        // ACTION_INSERT on the events URI opens a calendar editor prefilled with these extras
        // rather than writing the event directly; startDate and endDate must be decimal strings of
        // epoch milliseconds, e.g. "3600000" becomes 3600000L, and a non-numeric string makes
        // Long.parseLong throw NumberFormatException while the intent is built.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .putExtra(Events.TITLE, summary)
                .putExtra(Events.DESCRIPTION, description)
                .putExtra(Events.ALL_DAY, allDay)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(startDate))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(endDate));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            ContextCompat.startActivity(getReactApplicationContext(), intent, null);
            promise.resolve(null);
        } else {
            promise.reject("ERROR", "There are no apps on your phone that can handle this action.");
        }
    }

    @ReactMethod
    public void createNote(String title, String content, Promise promise) {
        // The dedicated note-creation action is tried first with its name and text extras; only
        // when nothing resolves it does the code fall back to a plain-text share.
        Intent intent = new Intent("com.google.android.gms.actions.CREATE_NOTE")
                .putExtra("com.google.android.gms.actions.extra.NAME", title)
                .putExtra("com.google.android.gms.actions.extra.TEXT", content);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            ContextCompat.startActivity(getReactApplicationContext(), intent, null);
            promise.resolve(null);
        } else {
            intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, content)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(intent, "Create note with...");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Resolvability is tested on the inner share intent because a chooser intent resolves
            // to the system chooser even when no target app exists; if no app accepts text/plain,
            // the promise rejects.
            if (intent.resolveActivity(packageManager) != null) {
                getReactApplicationContext().startActivity(chooserIntent);
                promise.resolve(null);
            } else {
                promise.reject("ERROR", "There are no apps on your phone that can handle this action.");
            }
        }
    }

    @ReactMethod
    public void setTimer(int seconds, String message, Promise promise) {
        // Create the intent
        Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER);
        intent.putExtra(AlarmClock.EXTRA_LENGTH, seconds);
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message);
        // EXTRA_SKIP_UI asks the clock app to start the timer without showing its own screen;
        // EXTRA_LENGTH is in seconds, so 90 gives a ninety-second timer.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Check if an app exists that can handle this intent
        PackageManager packageManager = getReactApplicationContext().getPackageManager();
        if (intent.resolveActivity(packageManager) != null) {
            // Only this method catches a failure while starting, reporting it as
            // TIMER_START_ERROR; it also resolves with a message string instead of null and
            // rejects with NO_APP_FOUND, so callers must match its codes separately.
            try {
                // Start the intent
                getReactApplicationContext().startActivity(intent);
                promise.resolve("Timer intent sent successfully.");
            } catch (Exception e) {
                promise.reject("TIMER_START_ERROR", "Failed to start the timer activity.", e);
            }
        } else {
            // No app to handle the intent
            promise.reject("NO_APP_FOUND", "No app found to handle setting a timer.");
        }
    }
}

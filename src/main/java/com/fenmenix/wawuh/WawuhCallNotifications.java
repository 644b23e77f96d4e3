/*
 * Shows and tracks incoming-call notifications for one configured account, with one private
 * preferences file as the shared state. Push data goes through show, which checks the ids, the
 * expiry and the call kind, then posts a ringing call-style notification and records a
 * ringing:<callId> expiry. endFromPush, dismiss and clearAll cancel that notification and write an
 * ended:<callId> marker that blocks it from being shown again for five minutes. Accept and decline
 * taps carry a stored nonce that consumeAction accepts once. configureAccount must run first,
 * because show, endFromPush and consumeAction reject any recipient other than the stored account.
 */
package com.fenmenix.wawuh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

final class WawuhCallNotifications {
    static final String CHANNEL = "wawuh-calls-v1";
    /**
     * Every call shares this id, and calls are told apart by tag(callId), so each cancel must pass
     * both.
     */
    private static final int NOTIFICATION_ID = 48100;
    private static final String ACCOUNT = "activeAccount";

    /**
     * Accepts only the 8-4-4-4-12 hex UUID text form, in any letter case, and null fails. Call
     * ids, recipient ids and nonces must all pass.
     */
    static boolean validId(String value) {
        return value != null && value.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

    /**
     * Holds the account id, ringing:<id> and ended:<id> expiry times as epoch millis, and
     * action:<id>:<accept|decline> nonce strings.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wawuh-incoming-calls", Context.MODE_PRIVATE);
    }

    private static String tag(String callId) {
        return "wawuh-call:" + callId;
    }

    static void createChannel(Context c) {
        // Channels exist only from API 26. Below that, the builder's own sound, vibration and
        // priority in show apply instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Panggilan Wawuh", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Telepon dan video call masuk");
        channel.enableVibration(true);
        // Wait 0 ms, vibrate 900 ms, pause 700 ms.
        channel.setVibrationPattern(new long[] { 0, 900, 700 });
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        // Creating a channel that already exists does not reset its sound or importance, so
        // repeated calls from configureAccount and show keep the first settings.
        c.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static synchronized void configureAccount(Context c, String accountId) {
        SharedPreferences p = prefs(c);
        String previous = p.getString(ACCOUNT, null);
        // Signing out (null) or switching to another account cancels every ringing call first, so
        // the previous account's call cannot stay on screen. Reconfiguring the same account keeps
        // its calls.
        if (accountId == null || !accountId.equals(previous)) clearAll(c);
        SharedPreferences.Editor editor = p.edit();
        if (accountId == null) editor.remove(ACCOUNT);
        else editor.putString(ACCOUNT, accountId);
        // commit writes synchronously, so a push handled right after this returns already sees the
        // new account.
        editor.commit();
        createChannel(c);
    }

    /**
     * Drops entries whose Long expiry has passed. A stale ringing:<id> also cancels its
     * notification and deletes both action nonces, and a stale ended:<id> stops blocking that call
     * id. String values, namely the account and the nonces, fail the Long check, so nonces leave
     * only through their ringing entry.
     */
    private static void prune(Context c) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor e = p.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Long) || (Long) entry.getValue() > now) continue;
            if (entry.getKey().startsWith("ringing:")) {
                String id = entry.getKey().substring("ringing:".length());
                NotificationManagerCompat.from(c).cancel(tag(id), NOTIFICATION_ID);
                e.remove("action:" + id + ":accept").remove("action:" + id + ":decline");
            }
            if (entry.getKey().startsWith("ringing:") || entry.getKey().startsWith("ended:")) e.remove(entry.getKey());
        }
        e.apply();
    }

    private static PendingIntent action(Context c, String callId, String recipientId, String action) {
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        if (intent == null) throw new IllegalStateException("CALL_ACTIVITY_UNAVAILABLE");
        intent.setAction(Intent.ACTION_VIEW);
        Uri.Builder uri = new Uri.Builder()
            .scheme("wawuh")
            .authority("call-incoming")
            .appendQueryParameter("callId", callId)
            .appendQueryParameter("recipientId", recipientId)
            .appendQueryParameter("action", action);
        // Accept and decline get a per-call nonce that is created once and then reused, so showing
        // the same call again yields the same links for consumeAction to match. Open carries none.
        if (!"open".equals(action)) {
            String key = "action:" + callId + ":" + action;
            String nonce = prefs(c).getString(key, null);
            if (nonce == null) {
                nonce = UUID.randomUUID().toString();
                prefs(c).edit().putString(key, nonce).commit();
            }
            uri.appendQueryParameter("nonce", nonce);
        }
        intent.setData(uri.build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code built from callId+action keeps the three intents of a call, and those
        // of other calls, from replacing one another. FLAG_UPDATE_CURRENT refreshes the data of a
        // matching one.
        return PendingIntent.getActivity(
            c,
            (callId + action).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs prune first, so expired entries neither block nor linger for this call. Any failed
     * check returns silently without posting.
     */
    static synchronized void show(Context c, Map<String, String> data) {
        prune(c);
        String callId = data.get("callId");
        String recipientId = data.get("recipientId");
        // Drops pushes for any other account, and all pushes when no account is configured.
        if (!validId(callId) || !validId(recipientId) || !recipientId.equals(prefs(c).getString(ACCOUNT, null))) return;
        final long expiresAt;
        try {
            expiresAt = Long.parseLong(data.get("expiresAt"));
        } catch (Exception ignored) {
            return;
        }
        long timeout = expiresAt - System.currentTimeMillis();
        // Rings only for expiries between now and two minutes ahead. For example, expiresAt = now
        // + 30000 gives a timeout of 30000, used below as the auto-dismiss delay, while an expiry
        // three minutes ahead is refused.
        if (timeout <= 0 || timeout > 120_000) return;
        // A call dismissed or ended in the last five minutes is not shown again, even if a late
        // push arrives.
        if (prefs(c).getLong("ended:" + callId, 0) > System.currentTimeMillis()) return;
        boolean video = "VIDEO".equals(data.get("kind"));
        if (!video && !"AUDIO".equals(data.get("kind"))) return;
        createChannel(c);
        NotificationManagerCompat manager = NotificationManagerCompat.from(c);
        if (!manager.areNotificationsEnabled()) return;
        String name = data.get("callerName");
        if (name == null || name.trim().isEmpty()) name = "Pengguna Wawuh";
        name = name.substring(0, Math.min(name.length(), 80));

        PendingIntent open = action(c, callId, recipientId, "open");
        PendingIntent accept = action(c, callId, recipientId, "accept");
        PendingIntent decline = action(c, callId, recipientId, "decline");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(name)
            .setContentText(video ? "Panggilan video masuk" : "Panggilan suara masuk")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(timeout)
            .setContentIntent(open)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(new long[] { 0, 900, 700 })
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    new Person.Builder().setName(name).build(),
                    decline,
                    accept
                ).setIsVideo(video)
            );
        NotificationManager system = c.getSystemService(NotificationManager.class);
        // From API 34 a full-screen intent needs a permission the user grants. Without it, the
        // notification is posted with no full-screen intent.
        if (Build.VERSION.SDK_INT < 34 || system.canUseFullScreenIntent()) builder.setFullScreenIntent(open, true);
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        try {
            manager.notify(tag(callId), NOTIFICATION_ID, notification);
            // The ringing expiry is stored only after notify succeeds, so consumeAction refuses
            // taps for a call that never showed. A SecurityException leaves no entry.
            prefs(c).edit().putLong("ringing:" + callId, expiresAt).apply();
        } catch (SecurityException ignored) {
        }
    }

    static synchronized void endFromPush(Context c, Map<String, String> data) {
        String recipientId = data.get("recipientId");
        // Only the configured account can end a call. The call id itself is checked in dismiss.
        if (!validId(recipientId) || !recipientId.equals(prefs(c).getString(ACCOUNT, null))) return;
        dismiss(c, data.get("callId"));
    }

    /**
     * Cancels the notification and drops its nonces, so pending accept and decline taps fail. It
     * also marks the call ended for five minutes, which makes show and consumeAction reject it.
     */
    static synchronized void dismiss(Context c, String callId) {
        if (!validId(callId)) return;
        NotificationManagerCompat.from(c).cancel(tag(callId), NOTIFICATION_ID);
        prefs(c).edit()
            .remove("ringing:" + callId)
            .remove("action:" + callId + ":accept")
            .remove("action:" + callId + ":decline")
            .putLong("ended:" + callId, System.currentTimeMillis() + 5 * 60 * 1000)
            .commit();
        // The new ended entry lies in the future, so it survives this prune while other expired
        // entries are removed.
        prune(c);
    }

    static synchronized void clearAll(Context c) {
        // Ids are collected before any dismiss runs, because each dismiss edits the same
        // preferences.
        ArrayList<String> callIds = new ArrayList<>();
        for (String key : prefs(c).getAll().keySet()) {
            if (key.startsWith("ringing:")) callIds.add(key.substring("ringing:".length()));
        }
        for (String id : callIds) dismiss(c, id);
    }

    /**
     * Returns true at most once per shown call. The recipient must be the configured account, the
     * ringing entry must be unexpired, no ended marker may be active, and the nonce must equal the
     * one stored for this action. Success deletes both nonces, so after an accept, a replayed
     * accept or a decline for the same call returns false.
     */
    static synchronized boolean consumeAction(Context c, String callId, String recipientId, String action, String nonce) {
        if (!validId(callId) || !validId(recipientId) || !validId(nonce)) return false;
        if (!"accept".equals(action) && !"decline".equals(action)) return false;
        SharedPreferences p = prefs(c);
        if (!recipientId.equals(p.getString(ACCOUNT, null)) || p.getLong("ringing:" + callId, 0) <= System.currentTimeMillis() ||
            p.getLong("ended:" + callId, 0) > System.currentTimeMillis()) return false;
        if (!nonce.equals(p.getString("action:" + callId + ":" + action, null))) return false;
        p.edit().remove("action:" + callId + ":accept").remove("action:" + callId + ":decline").commit();
        return true;
    }
}

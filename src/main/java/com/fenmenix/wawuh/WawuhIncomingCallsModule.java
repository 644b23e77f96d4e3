/*
 * React Native bridge module exposed to JavaScript as "WawuhIncomingCalls". Each method forwards
 * to WawuhCallNotifications with the application context and settles the promise.
 */
package com.fenmenix.wawuh;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

class WawuhIncomingCallsModule extends ReactContextBaseJavaModule {
    WawuhIncomingCallsModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WawuhIncomingCalls";
    }

    @ReactMethod
    public void configureAccount(String accountId, Promise promise) {
        // A null account id passes through unchecked; a non-null id must pass validId, otherwise
        // the call rejects before anything is configured.
        if (accountId != null && !WawuhCallNotifications.validId(accountId)) {
            promise.reject("CALL_ACCOUNT_INVALID", "Akun tidak valid");
            return;
        }
        WawuhCallNotifications.configureAccount(
                getReactApplicationContext(),
                accountId
        );
        promise.resolve(null);
    }

    @ReactMethod
    public void showIncoming(ReadableMap input, Promise promise) {
        try {
            // Copies only these five keys, skipping absent or null ones. Any exception thrown
            // while reading a value or showing the notification rejects with the generic code.
            Map<String, String> payload = new HashMap<>();
            for (String key : new String[]{
                    "callId", "recipientId", "callerName", "kind", "expiresAt"
            })
                if (input.hasKey(key) && !input.isNull(key))
                    payload.put(key, input.getString(key));
            WawuhCallNotifications.show(getReactApplicationContext(), payload);
            promise.resolve(null);
        } catch (Exception ex) {
            promise.reject(
                    "CALL_NOTIFICATION_FAILED",
                    "Notifikasi tidak dapat ditampilkan"
            );
        }
    }

    @ReactMethod
    public void dismiss(String callId, Promise promise) {
        // The id is forwarded without validation, and the promise resolves as soon as the call
        // returns.
        WawuhCallNotifications.dismiss(getReactApplicationContext(), callId);
        promise.resolve(null);
    }

    @ReactMethod
    public void clearAll(Promise promise) {
        WawuhCallNotifications.clearAll(getReactApplicationContext());
        promise.resolve(null);
    }

    @ReactMethod
    public void consumeAction(
            String callId,
            String action,
            String recipientId,
            String nonce,
            Promise promise
    ) {
        // The JavaScript argument order is callId, action, recipientId, nonce, but consumeAction
        // receives callId, recipientId, action, nonce. Its result is resolved as is.
        promise.resolve(WawuhCallNotifications.consumeAction(
                getReactApplicationContext(),
                callId,
                recipientId,
                action,
                nonce
        ));
    }
}

/*
 * Exposes the GETNIM_API_PREFERENCES store to other apps through a content provider, with
 * checkAccess deciding each read or write. Calls from this app's own package always pass. Any
 * other caller must be signed by a certificate whose SHA-1 fingerprint matches the built-in one or
 * appears in Settings.getSignatures(). Such callers may read or write the three timestamp keys,
 * may only read ID and REWARDS_TOKEN, and are denied everything else.
 */
package com.sellezo.getnim.api.utils;

import android.content.Context;
import android.os.Binder;

import com.crossbowffs.remotepreferences.RemotePreferenceProvider;
import com.sellezo.getnim.adnim.utils.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferenceProvider extends RemotePreferenceProvider {

    private static final String developerSignature = "78:26:B4:D3:BB:C0:6B:B2:74:D5:AD:F9:89:F4:8E:FD:C5:C5:F5:0D";

    private static final ArrayList<String> writableKeys = new ArrayList<>(Arrays.asList(
        Constants.NEXT_REWARD_TIMESTAMP,
        Constants.NEXT_REWARD_TIMESTAMP_INTERSTITIAL,
        Constants.INTERACTION_TIMESTAMP
    ));
    private static final ArrayList<String> readableKeys = new ArrayList<>(Arrays.asList(
        Constants.ID,
        Constants.REWARDS_TOKEN
    ));

    /**
     * Set in onCreate, which runs before any access check; checkAccess depends on it being
     * non-null.
     */
    private static Context context;

    public PreferenceProvider() {
        super("com.getnimapp.getnim.preferences", new String[]{
            Constants.GETNIM_API_PREFERENCES
        });
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        return super.onCreate();
    }

    @Override
    protected boolean checkAccess(String prefName, String prefKey, boolean write) {
        // Resolves the caller from the Binder uid of the current incoming call; outside such a
        // call it returns this process's own uid.
        final String callingPackageName = context.getPackageManager().getNameForUid(Binder.getCallingUid());

        //Allow access from the same calling app
        if(context.getPackageName().equals(callingPackageName)) {
            return true;
        }

        // Any failure here, such as an unknown package or an unavailable SHA-1, lands in the catch
        // and denies access.
        try {
            final String callingPackageSignature = SignatureUtils.getSignatureHash(context, callingPackageName);
            if(!callingPackageSignature.equals(developerSignature) && !Settings.getSignatures().contains(callingPackageSignature)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        //Allow write access only to reward timestamps
        if (writableKeys.contains(prefKey)) {
            return true;
        }

        //Other keys are read-only, and only the listed ones
        return !write && readableKeys.contains(prefKey);
    }
}

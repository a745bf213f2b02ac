/*
 * Checks runtime capabilities and coordinates permission dialogs with registered ad spaces. Each
 * isXPermitted overload builds a fresh Capability object and asks it. Most of the callback
 * overloads also store the caller's block in one static slot, allow a dialog only when none is
 * pending, and attach a callback that marks a request as pending and pauses ad spaces. When the
 * result arrives through onRequestPermissionsResult, the pending flag is cleared, ad spaces are
 * resumed, and the stored block receives the result. All state is static and shared, so the most
 * recent caller's block is the one that receives the next result.
 */
package com.bellemex.internal.capability;

import android.content.Context;

import com.bellemex.AdSpace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CapabilityManager implements PermissionResultListener {
    /**
     * True while a permission request is pending; it suppresses further dialogs and keeps
     * configureCapability from attaching another callback.
     */
    private static boolean isPermissionRequested;
    /**
     * Defaults to false, so fine location counts as not permitted until
     * setGPSEnabledByPublisher(true) is called.
     */
    private static boolean isGPSEnabledByPublisher = false;
    /**
     * Filled once in the static block; its order is the order of ids in
     * getDisabledDeviceCapabilities.
     */
    private static ArrayList<Capability> mCapabilities = null;
    /**
     * Single slot: each callback overload except the wifi one overwrites it, so an earlier
     * caller's block is replaced even while its dialog is still pending.
     */
    private static PermissionResultCallBlock resultCallBlock = null;
    /**
     * Weak references, so registration does not keep an ad space alive; the list is created on
     * first registration.
     */
    private static List<WeakReference<AdSpace>> registeredWeakAdSpaceReference;

    static {
        mCapabilities = new ArrayList<Capability>();
        mCapabilities.add(new PhoneStateCapability());
        mCapabilities.add(new CalendarCapability());
        mCapabilities.add(new StorageCapability());
        mCapabilities.add(new FineLocationCapability());
        mCapabilities.add(new CoarseLocationCapability());
        mCapabilities.add(new WifiCapability());
        mCapabilities.add(new RecordAudioCapability());
        mCapabilities.add(new CameraCapability());
    }

    public CapabilityManager() {
        // Passes this instance to AdSpace.setRequestListener; permission results are delivered to
        // it through onRequestPermissionsResult.
        AdSpace.setRequestListener(this);
    }

    public static void registerAdSpace(AdSpace adSpace) {
        if (registeredWeakAdSpaceReference == null) {
            registeredWeakAdSpaceReference = new ArrayList<>();
        }
        registeredWeakAdSpaceReference.add(new WeakReference<AdSpace>(adSpace));
    }

    /**
     * Removes at most one entry, the last live reference to this exact object; cleared references
     * are skipped and stay in the list. Removal happens after the loop, because removing inside a
     * for-each would throw ConcurrentModificationException.
     */
    public static void unregisterAdSpace(AdSpace adSpace) {
        WeakReference<AdSpace> adSpaceWeakReferenceToRemove = null;
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> weakReference : registeredWeakAdSpaceReference) {
                AdSpace adSpaceObject = weakReference.get();
                if (adSpaceObject != null) {
                    if (adSpaceObject == adSpace) {
                        adSpaceWeakReferenceToRemove = weakReference;
                    }
                }
            }
        }

        if (adSpaceWeakReferenceToRemove != null) {
            registeredWeakAdSpaceReference.remove(adSpaceWeakReferenceToRemove);
        }
    }

    public static boolean hasMandatoryCapabilities(Context context) {
        Capability networkCapability = new NetworkCapability();
        Capability internetCapability = new InternetCapability();
        // Both network state and internet must be permitted; passing false means no dialog is ever
        // shown for them.
        if (networkCapability.isPermitted(context, false) && internetCapability.isPermitted(context, false)) {
            return true;
        }
        return false;
    }

    public static boolean isPhoneStateCapabilityPermitted(final Context context) {
        Capability phoneStateCapability = new PhoneStateCapability();
        return phoneStateCapability.isPermitted(context);
    }


    public static boolean isPhoneStateCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability phoneStateCapability = new PhoneStateCapability();
        // Non-short-circuit & gives the same result as && on booleans; for example,
        // showPermissionDialog true with a request already pending gives false, so at most one
        // dialog is pending at a time.
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(phoneStateCapability);
        return phoneStateCapability.isPermitted(context, showDialog);
    }

    public static boolean isCalendarCapabilityPermitted(final Context context) {
        Capability calendarCapability = new CalendarCapability();
        // Uses the one-argument isPermitted, which offers no dialog and leaves all the static
        // request state untouched.
        return calendarCapability.isPermitted(context);
    }

    public static boolean isCalendarCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability calendarCapability = new CalendarCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(calendarCapability);
        return calendarCapability.isPermitted(context, showDialog);
    }

    public static boolean isStorageCapabilityPermitted(final Context context) {
        Capability storageCapability = new StorageCapability();
        return storageCapability.isPermitted(context);
    }

    public static boolean isStorageCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability storageCapability = new StorageCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(storageCapability);
        return storageCapability.isPermitted(context, showDialog);
    }

    public static boolean isFineLocationCapabilityPermitted(final Context context) {
        Capability fineLocationCapability = new FineLocationCapability();
        boolean result = fineLocationCapability.isPermitted(context);
        // Both must hold: a granted permission with GPS not enabled by the publisher returns
        // false.
        return (result && isGPSEnabledByPublisher);
    }


    public static boolean isFineLocationCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability fineLocationCapability = new FineLocationCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(fineLocationCapability);
        boolean result = fineLocationCapability.isPermitted(context, showDialog);
        return (result && isGPSEnabledByPublisher);
    }

    public static boolean isCoarseLocationCapabilityPermitted(final Context context) {
        Capability coarseLocationCapability = new CoarseLocationCapability();
        return coarseLocationCapability.isPermitted(context);
    }

    public static boolean isCoarseLocationCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability coarseLocationCapability = new CoarseLocationCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(coarseLocationCapability);
        return coarseLocationCapability.isPermitted(context, showDialog);
    }

    public static boolean isWifiCapabilityPermitted(final Context context) {
        Capability wifiCapability = new WifiCapability();
        return wifiCapability.isPermitted(context);
    }

    public static boolean isWifiCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        Capability wifiCapability = new WifiCapability();
        return wifiCapability.isPermitted(context, showPermissionDialog);
    }

    public static boolean isRecordAudioCapabilityPermitted(final Context context) {
        Capability audioCapability = new RecordAudioCapability();
        return audioCapability.isPermitted(context);
    }

    public static boolean isRecordAudioCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability audioCapability = new RecordAudioCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(audioCapability);
        return audioCapability.isPermitted(context, showDialog);
    }

    public static boolean isCameraCapabilityPermitted(final Context context) {
        Capability cameraCapability = new CameraCapability();
        return cameraCapability.isPermitted(context);
    }

    public static boolean isCameraCapabilityPermitted(final Context context, final PermissionResultCallBlock resultCallBlock, final boolean showPermissionDialog) {
        CapabilityManager.resultCallBlock = resultCallBlock;
        Capability cameraCapability = new CameraCapability();
        boolean showDialog = (showPermissionDialog & !isPermissionRequested);
        configureCapability(cameraCapability);
        return cameraCapability.isPermitted(context, showDialog);
    }


    /**
     * getDisabledDeviceCapabilities is to get a list of all Capability that are not permitted;
     * fine location also counts as disabled when GPS is not enabled by the publisher
     *
     * @param context: context of application/activity
     * @return: comma separated string of the ids of the disabled capabilities
     */
    public static String getDisabledDeviceCapabilities(Context context) {
        StringBuilder disabledCapabilities = new StringBuilder();
        for (Capability capability : mCapabilities) {
            boolean permitted = capability.isPermitted(context);
            // Same rule as isFineLocationCapabilityPermitted: without the publisher flag, fine
            // location is listed even when granted.
            if (capability instanceof FineLocationCapability) {
                permitted = permitted && isGPSEnabledByPublisher;
            }
            if (!permitted) {
                // Only the first id is appended without a comma; for example, disabled ids 2 and
                // 5, met in list order, give "2,5", and an empty string means all are permitted.
                if (disabledCapabilities.length() == 0) {
                    disabledCapabilities.append("" + capability.getId());
                } else {
                    disabledCapabilities.append("," + capability.getId());
                }
            }
        }
        return disabledCapabilities.toString();
    }

    /**
     * Attaches the callback only when no request is pending; when the capability reports a
     * request, the flag records it and all live ad spaces are paused until the result arrives.
     */
    private static void configureCapability(Capability capability) {
        if (!isPermissionRequested) {
            capability.setPermissionRequestCallback(new PermissionRequestCallback() {

                @Override
                public void onRequestPermission(boolean isRequested) {
                    isPermissionRequested = isRequested;
                    pauseAdSpace();
                }
            });
        }
    }

    /**
     * Skips cleared references and ad spaces that are already paused, so repeated calls never
     * pause an ad space twice.
     */
    private static void pauseAdSpace() {
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> referenceAdSpace : registeredWeakAdSpaceReference) {
                AdSpace adSpace = referenceAdSpace.get();
                if (adSpace != null && !adSpace.isPaused())
                    adSpace.pause();
            }
        }
    }

    /**
     * Counterpart of pauseAdSpace: resumes only live ad spaces that report being paused.
     */
    private static void resumeAdSpace() {
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> referenceAdSpace : registeredWeakAdSpaceReference) {
                AdSpace adSpace = referenceAdSpace.get();
                if (adSpace != null && adSpace.isPaused())
                    adSpace.resume();
            }
        }
    }

    /**
     * this will set the gpsEnabled Boolean, that will represent whether GPS capability is enabled or not by the Publisher
     */
    public void setGPSEnabledByPublisher(boolean gpsIsEnabled) {

        // Set through an instance method but stored statically, so it affects every later
        // fine-location check and getDisabledDeviceCapabilities.
        CapabilityManager.isGPSEnabledByPublisher = gpsIsEnabled;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clears the pending flag and resumes ad spaces before calling the stored callback, if
        // any. This order lets the callback start a new permission request.
        isPermissionRequested = false;
        resumeAdSpace();
        if (resultCallBlock != null) {
            resultCallBlock.perform(requestCode, permissions, grantResults);
        }
    }

    public enum MandatoryCapability {
        ACCESS_NETWORK_STATE,
        INTERNET;
    }

    public enum OptionalCapability {
        READ_PHONE_STATE,
        WRITE_CALENDAR,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        ACCESS_WIFI_STATE,
        RECORD_AUDIO,
        CAMERA,
    }
}

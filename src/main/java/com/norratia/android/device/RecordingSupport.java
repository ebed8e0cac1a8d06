/*
 * Declares what each recording gate reports: enablement, recordability, a disabled reason, SDK
 * support and encoder details.
 */
package com.norratia.android.device;

import org.json.JSONArray;

public abstract class RecordingSupport {

    public abstract boolean isEnabled();

    public abstract boolean isRecordable();

    public abstract String getDisabledReason();

    public abstract boolean isSdkSupported();

    public abstract JSONArray getCodecInfo();

}

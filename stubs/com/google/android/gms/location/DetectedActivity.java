// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "DetectedActivity [type=" + type + ", confidence=" + confidence + "]";
    }
}

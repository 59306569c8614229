package com.crashlytics.android.core;

/** Stand-in for the Crashlytics core settings: holds only whether reporting is disabled. */
public class CrashlyticsCore {

    /**
     * Only stored; the real flag turns reporting off.
     */
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}

package com.zhaocai.ad.sdk;

/** Stand-in for the Zhaocai ad SDK's AdConfiguration: the ad slot to load. */
public class AdConfiguration {
    public final String codeId;

    AdConfiguration(String codeId) {
        this.codeId = codeId;
    }

    public static class Builder {
        String codeId;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public AdConfiguration build() {
            return new AdConfiguration(codeId);
        }
    }
}

// Stand-in for the Judopay SDK's Judo options (com.judopay), a billing service: plain stand-in.
// It only carries the settings the app builds; nothing is sent anywhere.
package com.judopay;

import android.os.Parcel;
import android.os.Parcelable;

public final class Judo implements Parcelable {
    private final String judoId, apiToken, apiSecret, amount, currency, consumerReference;
    private final int environment;
    private final boolean maestroEnabled, amexEnabled;

    private Judo(String judoId, String apiToken, String apiSecret, int environment, String amount,
                 String currency, String consumerReference, boolean maestroEnabled, boolean amexEnabled) {
        this.judoId = judoId;
        this.apiToken = apiToken;
        this.apiSecret = apiSecret;
        this.environment = environment;
        this.amount = amount;
        this.currency = currency;
        this.consumerReference = consumerReference;
        this.maestroEnabled = maestroEnabled;
        this.amexEnabled = amexEnabled;
    }

    public static final class Builder {
        private String judoId, apiToken, apiSecret, amount, currency, consumerReference;
        private int environment;
        private boolean maestroEnabled, amexEnabled;

        public Builder setJudoId(String judoId) { this.judoId = judoId; return this; }
        public Builder setApiToken(String apiToken) { this.apiToken = apiToken; return this; }
        public Builder setApiSecret(String apiSecret) { this.apiSecret = apiSecret; return this; }
        public Builder setEnvironment(int environment) { this.environment = environment; return this; }
        public Builder setAmount(String amount) { this.amount = amount; return this; }
        public Builder setCurrency(String currency) { this.currency = currency; return this; }
        public Builder setConsumerReference(String reference) { this.consumerReference = reference; return this; }
        public Builder setMaestroEnabled(boolean enabled) { this.maestroEnabled = enabled; return this; }
        public Builder setAmexEnabled(boolean enabled) { this.amexEnabled = enabled; return this; }

        public Judo build() {
            return new Judo(judoId, apiToken, apiSecret, environment, amount, currency, consumerReference, maestroEnabled, amexEnabled);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(judoId);
        out.writeString(apiToken);
        out.writeString(apiSecret);
        out.writeInt(environment);
        out.writeString(amount);
        out.writeString(currency);
        out.writeString(consumerReference);
        out.writeInt(maestroEnabled ? 1 : 0);
        out.writeInt(amexEnabled ? 1 : 0);
    }

    public static final Creator<Judo> CREATOR = new Creator<Judo>() {
        @Override
        public Judo createFromParcel(Parcel in) {
            return new Judo(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public Judo[] newArray(int size) {
            return new Judo[size];
        }
    };
}

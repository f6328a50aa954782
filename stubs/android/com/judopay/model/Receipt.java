// Stand-in for the Judopay SDK's Receipt (com.judopay.model): the answer of a card registration,
// carrying the card token and the consumer.
package com.judopay.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class Receipt implements Parcelable {
    private final CardToken cardDetails;
    private final Consumer consumer;

    public Receipt(CardToken cardDetails, Consumer consumer) {
        this.cardDetails = cardDetails;
        this.consumer = consumer;
    }

    public CardToken getCardDetails() {
        return cardDetails;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardDetails.getToken());
        out.writeString(cardDetails.getLastFour());
        out.writeString(cardDetails.getEndDate());
        out.writeString(consumer.getConsumerToken());
        out.writeString(consumer.getYourConsumerReference());
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            CardToken card = new CardToken(in.readString(), in.readString(), in.readString());
            return new Receipt(card, new Consumer(in.readString(), in.readString()));
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}

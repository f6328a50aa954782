// Stand-in for the Judopay SDK's Consumer (com.judopay.model): the card holder of a receipt.
package com.judopay.model;

public final class Consumer {
    private final String consumerToken, yourConsumerReference;

    public Consumer(String consumerToken, String yourConsumerReference) {
        this.consumerToken = consumerToken;
        this.yourConsumerReference = yourConsumerReference;
    }

    public String getConsumerToken() {
        return consumerToken;
    }

    public String getYourConsumerReference() {
        return yourConsumerReference;
    }
}

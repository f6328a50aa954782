// Stand-in for the Judopay SDK's CardToken (com.judopay.model): the saved card of a receipt.
package com.judopay.model;

public final class CardToken {
    private final String token, lastFour, endDate;

    /** endDate as MMYY. */
    public CardToken(String token, String lastFour, String endDate) {
        this.token = token;
        this.lastFour = lastFour;
        this.endDate = endDate;
    }

    public String getToken() {
        return token;
    }

    public String getLastFour() {
        return lastFour;
    }

    /** MM/YY. */
    public String getFormattedEndDate() {
        if (endDate == null || endDate.length() != 4) return endDate;
        return endDate.substring(0, 2) + "/" + endDate.substring(2);
    }

    String getEndDate() {
        return endDate;
    }
}

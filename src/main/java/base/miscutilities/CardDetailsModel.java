package base.miscutilities;

/**
 * A card stored before Judopay tokens were used; only its number is read.
 */
public class CardDetailsModel {

    private String cardNumber;

    public String getCardNumber() {
        return cardNumber;
    }
}

/*
 * Shared-preference key names, plus the string codes for the payment types CASH, ACCOUNT, CARD and
 * CARDCAR. Every member is a public static final String, so callers read or write preferences with
 * these exact literals.
 */
package base.miscutilities;

/**
 * Constants used throughout the app as keys and values for shared preferences.
 */
public class Config {

    public static final String ShowFares = "showFares";

    public static final String ShoppingEnabled = "shoppingEnabled";

    public static final String ShoppingNotice = "shoppingNotice";

    public static final String ApplyPromotion = "ApplyPromotion";

    public static final String Gateway  ="Gateway";

    public static final String maxMilesLimit = "maxMilesLimit";

    public static final String PaymentTypes = "PaymentTypes";

    /**
     * These four are stored values rather than keys: payment types are kept as the strings "1" to
     * "4".
     */
    public static final String CASH = "1";
    public static final String ACCOUNT = "2";
    public static final String CARD = "3";
    public static final String CARDCAR = "4";
    public static final String JudoId ="JudoId";
    public static final String JudoToken ="JudoToken";
    public static final String JudoSecret ="JudoSecret";


}

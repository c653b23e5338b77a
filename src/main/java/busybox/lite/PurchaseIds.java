package busybox.lite;

public class PurchaseIds {

    /** Key in the default prefs, true once a donation was bought. */
    public static final String purchasedState = "purchasedState";

    public static final String normalDonationSku = "donation_normal";

    public static final String donateMediumSku = "donation_medium";
}

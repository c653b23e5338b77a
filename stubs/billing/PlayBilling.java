package billing;

/**
 * Stand-in for Google Play billing, which can't be had here. It answers every purchase unpaid;
 * only a test's own call to setPaid may make it answer paid.
 */
public final class PlayBilling {

    private static boolean paid;

    private PlayBilling() {
    }

    /** Returns whether the sku was bought. */
    public static boolean purchase(String sku) {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }
}

package se.brisatra.quizkampen.models;

/**
 * A bundle of coins offered in the coins store, known to the Play Store by its sku, with the
 * number of coins it holds and the price that the store's inventory gave.
 */
public class QkCoinsData {

    public String sku;
    public long nCoins;
    public String price;

    public QkCoinsData(String sku, long nCoins) {
        this.sku = sku;
        this.nCoins = nCoins;
    }
}

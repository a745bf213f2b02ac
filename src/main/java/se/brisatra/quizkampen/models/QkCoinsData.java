package se.brisatra.quizkampen.models;

/**
 * A bundle of coins offered in the coins store, known to the Play Store by its sku.
 */
public class QkCoinsData {

    public String sku;
}

package com.telmelia.mepl.pressshopproduction.model;

/**
 * The closing stock of an item in a store, in its main and alternate units.
 */
public class StockResult {

    private double qty;
    private double altQty;

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getAltQty() {
        return altQty;
    }

    public void setAltQty(double altQty) {
        this.altQty = altQty;
    }
}

// Stand-in for the billing sample's purchase.
package com.pelvirel.befast.util;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}

// Stand-in for the billing sample's inventory: the items that the store account owns.
package com.pelvirel.befast.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> purchases;

    Inventory(Set<String> purchases) {
        this.purchases = new HashSet<>(purchases);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}

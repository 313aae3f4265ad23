/*
 * Holds a keyed snapshot of orders together with one flat list of all their products, rebuilt
 * whenever setOrders replaces the orders. findOrder, getProducts and setOrders share the instance
 * lock, so those callers see the two lists change together. setTimestamp stores a timestamp and
 * its offset from the local clock.
 */
package shop.model;

import java.io.Serializable;
import java.util.ArrayList;

import util.Clock;

/**
 * Container for in-app orders and products.
 */

public class Catalog implements Serializable {
    private String catalogKey = "";
    private long timestamp;
    private ArrayList<Order> orders;
    private ArrayList<BoughtProduct> products;
    private long clockSkew;

    /**
     * Find order with id.
     *
     * @param orderId Order id.
     * @return null or the found order.
     */
    public synchronized Order findOrder(String orderId) {
        // Null or empty ids match nothing. Null orders and orders with null ids are skipped, and
        // the first match in list order is returned.
        if (orderId == null || orderId.isEmpty()) {
            return null;
        }
        if (orders != null) {
            for (Order order : orders) {
                if (order != null) {
                    String id = order.getId();
                    if (id != null) {
                        if (id.equals(orderId)) {
                            return order;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getCatalogKey() {
        return catalogKey;
    }

    public synchronized ArrayList<BoughtProduct> getProducts() {
        // Before the first setOrders call this gives a fresh empty list; afterwards it gives the
        // shared flattened list itself.
        if (this.orders == null) {
            return new ArrayList<>();
        }
        return products;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCatalogKey(String catalogKey) {
        this.catalogKey = catalogKey;
    }

    /**
     * Equality and the hash code use the key alone; a null key set on this instance makes them throw.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof Catalog) {
            return this.getCatalogKey().equals(((Catalog) obj).getCatalogKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getCatalogKey().hashCode();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // Offset of the given timestamp from the local clock at this moment; for example, 10000
        // against a local 9000 gives 1000.
        clockSkew = timestamp - Clock.getInstance().now();
    }

    public synchronized void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
        // The list is rebuilt from scratch, so products of replaced orders drop out. A null
        // argument is stored, empties the product list and then throws at size().
        this.products = new ArrayList<>();

        Order order;
        for (int i = 0; i < this.orders.size(); i++) {
            order = this.orders.get(i);
            this.products.addAll(order.getProducts());
        }
    }
}

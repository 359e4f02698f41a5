/*
 * Collects one batch of output: named state fields in a FieldMap and a list of snapshot items,
 * both exposed directly by the getters.
 */
package com.galnevel.md.cache;

import com.galnevel.transport.protocol.message.market.MarketSnapshot;
import com.galnevel.field.codec.FieldMap;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 一批消息，包括状态信息和多条产品信息。
 */
public class ProductBatch {
    private static final Logger LOG = LogManager.getLogger(ProductBatch.class);
    private FieldMap state = new FieldMap();
    private List<MarketSnapshot.SnapshotItem> products = new ArrayList<>();

    public void addField(String fieldName, Object fieldValue) {
        // Null or empty names and null values are logged and skipped, so the map never holds them.
        if (null == fieldName || fieldName.isEmpty() || null == fieldValue) {
            LOG.warn("fieldName empty or fieldValu is null.");
            return;
        }
        state.put(fieldName, fieldValue);
    }
    public void addProducts(List<MarketSnapshot.SnapshotItem> products) {
        // A null or empty list is skipped with a warning; items inside a list are not checked for
        // null, unlike in addProduct.
        if (null == products || products.isEmpty()) {
            LOG.warn("productList is null.");
            return;
        }
        this.products.addAll(products);
    }

    public void addProduct(MarketSnapshot.SnapshotItem product) {
        if (null == product) {
            LOG.warn("product is null.");
            return;
        }
        this.products.add(product);
    }

    public FieldMap getState() {
        return state;
    }

    public List<MarketSnapshot.SnapshotItem> getProducts() {
        return products;
    }
}

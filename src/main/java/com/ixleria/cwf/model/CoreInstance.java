/*
 * Plain bean for one entry of the instance list from core services. The products field starts as
 * an empty list, so JSON without it yields no products, though setProducts can still store null.
 */
package com.ixleria.cwf.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A monitored instance and the products that manage it.
 */
public class CoreInstance {

    private int id;
    private String name;
    private List<Product> products = new ArrayList<Product>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<Product> getProducts() { return products; }
    public void setProducts(List<Product> products) { this.products = products; }
}

package com.tortavik.bsp_core.shop;

/** A block an admin can point a shop at. */
public interface Assignable {

    /**
     * The stall implementation stores the shop and hours and ignores mob and mobNbt.
     */
    void assign(String shopId, OpenHours hours, String mob, String mobNbt);

    String shopId();

    OpenHours hours();
}

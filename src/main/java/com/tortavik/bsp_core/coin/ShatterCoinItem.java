package com.tortavik.bsp_core.coin;

import net.minecraft.world.item.Item;

/** A Shatter coin of one tier. */
public class ShatterCoinItem extends Item {

    public final CoinTier tier;

    public ShatterCoinItem(CoinTier tier) {
        super(new Item.Properties());
        this.tier = tier;
    }
}

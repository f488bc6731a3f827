package com.tortavik.bsp_core.plasma;

import net.minecraft.world.item.Item;

/** The wrench: plasma blocks let a click with it pass to the wrench's own use instead of their screens. */
public class WrenchItem extends Item {

    public WrenchItem() {
        super(new Item.Properties().m_41487_(1));
    }
}

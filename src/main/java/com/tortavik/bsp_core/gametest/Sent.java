package com.tortavik.bsp_core.gametest;

import net.minecraft.nbt.CompoundTag;

/** One message: where it goes, and its tag. */
record Sent(String to, CompoundTag m) {
}

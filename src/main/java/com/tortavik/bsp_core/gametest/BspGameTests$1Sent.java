package com.tortavik.bsp_core.gametest;

import net.minecraft.nbt.CompoundTag;

/** One message: where it goes, and its tag. */
record BspGameTests$1Sent(String to, CompoundTag m) {
}

package com.tortavik.bsp_core.compat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One page of a recipe viewer: what goes in (each slot with the stacks it may show), what stands
 * by (the catalysts), what comes out, the lines written under it, and the tooltips of the input
 * slots and of the outputs.
 */
public record Process(List<List<ItemStack>> inputs, List<List<ItemStack>> catalysts, List<ItemStack> outputs,
                      List<Component> lines, List<List<Component>> inputTips, List<List<Component>> outputTips) {
}

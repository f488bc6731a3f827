// Stand-in for Forge's RegisterItemDecorationsEvent: where item decorators are registered (kept, never drawn).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.client.IItemDecorator;
import net.minecraftforge.eventbus.api.Event;

/**
 * Groups decorators by the item each ItemLike gives, keeping registration order.
 */
public class RegisterItemDecorationsEvent extends Event {

    private final Map<Item, List<IItemDecorator>> decorators = new LinkedHashMap<>();

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item.m_5456_(), i -> new ArrayList<>()).add(decorator);
    }
}

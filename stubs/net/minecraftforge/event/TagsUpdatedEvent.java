// Stand-in for Forge's TagsUpdatedEvent: tags were (re)loaded (never posted: the stand-in's tags load once, on use).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

/** Tags were loaded. */
public class TagsUpdatedEvent extends Event {
}

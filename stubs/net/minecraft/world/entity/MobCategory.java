// Stand-in for Minecraft's MobCategory (the kinds of mobs the world spawns): only the members bsp_core calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", false),
    CREATURE("creature", true),
    AMBIENT("ambient", true),
    WATER_CREATURE("water_creature", true),
    MISC("misc", true);

    private final String name;
    private final boolean friendly;

    MobCategory(String name, boolean friendly) {
        this.name = name;
        this.friendly = friendly;
    }

    /** getName. */
    public String m_21607_() { return name; }

    /** isFriendly. */
    public boolean m_21609_() { return friendly; }
}

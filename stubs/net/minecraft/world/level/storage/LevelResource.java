// Stand-in for Minecraft's LevelResource (a named place in the world folder): only the members bsp_core calls.
package net.minecraft.world.level.storage;

public final class LevelResource {

    /** The advancements files. */
    public static final LevelResource f_78174_ = new LevelResource("advancements");
    /** The statistics files. */
    public static final LevelResource f_78175_ = new LevelResource("stats");
    /** The player files. */
    public static final LevelResource f_78176_ = new LevelResource("playerdata");
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    /** getId: the path inside the world folder. */
    public String id() { return id; }
}

// Stand-in for Minecraft's BlockStateProperties (the shared block state properties): only the members bsp_core calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

public final class BlockStateProperties {

    private BlockStateProperties() {}

    /** The horizontal facing ("facing": north, south, west, east). */
    public static final DirectionProperty f_61374_ =
            new DirectionProperty("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /** The half of a two-block-tall block ("half"). */
    public static final EnumProperty<DoubleBlockHalf> f_61401_ = EnumProperty.m_61587_("half", DoubleBlockHalf.class);
    /** Every direction ("facing"). */
    public static final DirectionProperty f_61372_ = new DirectionProperty("facing", List.of(Direction.values()));
    /** A hopper's facing ("facing": down or one of the four sides). */
    public static final DirectionProperty f_61373_ = new DirectionProperty("facing",
            List.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /** The axis ("axis": x, y, z). */
    public static final EnumProperty<Direction.Axis> f_61365_ = EnumProperty.m_61587_("axis", Direction.Axis.class);
    /** Receiving redstone power ("powered"). */
    public static final BooleanProperty f_61448_ = BooleanProperty.m_61465_("powered");
    /** Open or shut ("open"). */
    public static final BooleanProperty f_61446_ = BooleanProperty.m_61465_("open");
    /** Holding water ("waterlogged"). */
    public static final BooleanProperty f_61362_ = BooleanProperty.m_61465_("waterlogged");
    /** The horizontal axis ("axis": x or z). */
    public static final EnumProperty<Direction.Axis> f_61364_ = EnumProperty.m_61594_("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);
    /** Single chest or a half of a double one ("type"). */
    public static final EnumProperty<ChestType> f_61392_ = EnumProperty.m_61587_("type", ChestType.class);
}

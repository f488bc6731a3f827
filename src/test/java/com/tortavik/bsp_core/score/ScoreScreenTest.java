/*
 * Builds a 2×2 wall of score screen blocks, checks the origin and size ScoreScreenBlock works out
 * for a north facing, and checks that only a configured admin's use opens the editor. Config
 * packets from a non-admin change nothing, while the admin's packets set the title, texts and
 * link. The saved tag is then loaded into a fresh block entity to show the settings persist. A
 * second test lists link strings that validLink accepts and rejects.
 */
package com.tortavik.bsp_core.score;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tortavik.bsp_core.BSPConfig;
import com.tortavik.bsp_core.HostTest;
import com.tortavik.bsp_core.network.ScoreScreenConfigPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Score screen panels join into a wall; an admin's use opens its editor, whose settings the wall keeps. */
class ScoreScreenTest extends HostTest {

    @AfterEach
    void noAdmins() {
        // ADMINS is cleared after each test so the admin set here does not carry over.
        BSPConfig.ADMINS.set(List.of());
    }

    private ScoreScreenConfigPacket edit(String title, ScoreScreenBlockEntity.VipTexts texts) {
        // Every edit targets the wall's origin at 1 0 0, and only the title and texts vary between
        // calls. The 2 and the bsp_core:lottery page that the copy reports later as look and pages
        // come from this packet.
        return new ScoreScreenConfigPacket(new BlockPos(1, 0, 0), 4, 1, 0, 100, 40, title, ScoreScreenBlockEntity.VIPS,
                2, 10, List.of("bsp_core:lottery"), texts);
    }

    @Test
    void aWallJoinsOpensItsEditorForAdminsAndKeepsItsSettings() {
        start("alice", "bob");
        BSPConfig.ADMINS.set(List.of("alice"));
        // Four panels are placed at x 0 to 1 and y 0 to 1, all at z 0.
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) host.run("console", "/setblock " + x + " " + y + " 0 bsp_core:score_screen");
        }
        var level = host.server.m_129783_();
        // Facing north, the wall is seen from the north: its bottom-left panel is the east one.
        assertEquals(new BlockPos(1, 0, 0), ScoreScreenBlock.origin(level, new BlockPos(0, 1, 0), Direction.NORTH));
        // Measured from its origin, the wall is 2 wide and 2 high.
        assertArrayEquals(new int[] {2, 2}, ScoreScreenBlock.size(level, new BlockPos(1, 0, 0), Direction.NORTH));

        has(host.run("alice", "/use 0 1 0"), "[alice] <ScoreScreenOpenPacket[origin=[1, 0, 0]]>");
        // bob is not an admin, so no open packet is sent to him.
        assertFalse(host.run("bob", "/use 0 1 0").stream().anyMatch(l -> l.contains("ScoreScreenOpenPacket")));

        var texts = new ScoreScreenBlockEntity.VipTexts("&6Thank\u00a7c you\n", "", "Become a VIP", "https://shop.example/vip");
        var wall = (ScoreScreenBlockEntity) level.m_7702_(new BlockPos(1, 0, 0));
        host.send("bob", edit("BOB", ScoreScreenBlockEntity.VipTexts.NONE));
        // bob's edit is ignored, and the title stays TOTEMS.
        assertEquals("TOTEMS", wall.title());
        host.send("alice", edit("OUR VIPS", texts));
        assertEquals("OUR VIPS", wall.title());
        assertEquals(new ScoreScreenBlockEntity.VipTexts("&6Thankc you", "", "Become a VIP", "https://shop.example/vip"),
                wall.vip());
        // A link that is no plain web address leaves the old one.
        host.send("alice", edit("OUR VIPS", new ScoreScreenBlockEntity.VipTexts("", "", "", "javascript:alert(1)")));
        assertEquals("https://shop.example/vip", wall.vip().link());

        // A new block entity at the same position and state loads the tag the wall writes, and
        // vip, pages and look must all survive that round trip.
        var copy = new ScoreScreenBlockEntity(wall.m_58899_(), wall.m_58900_());
        copy.m_142466_(wall.m_5995_());
        assertEquals(wall.vip(), copy.vip());
        assertEquals(List.of("bsp_core:lottery"), copy.pages());
        assertEquals(2, copy.look());
    }

    @Test
    void onlyPlainWebAddressesAreLinks() {
        for (String good : new String[] {"", "https://shop.example/products/vip", "HTTPS://X.COM/a?b=c#d"}) {
            // The empty string passes, as do an upper-case scheme and host with a query and a
            // fragment.
            assertTrue(ScoreScreenBlockEntity.validLink(good), good);
        }
        for (String bad : new String[] {null, "javascript:alert(1)", "https://", "shop.example", "https://a b.com",
                "https://user:pw@example.com", "ftp://example.com", "https://b\u00fccher.de",
                "https://example.com/" + "x".repeat(200)}) {
            // Rejected inputs include null, other schemes, a missing host, a bare host, a space,
            // user info, a non-ASCII host, and a path that makes the link 220 characters long (20
            // + 200).
            assertFalse(ScoreScreenBlockEntity.validLink(bad), bad);
        }
    }
}

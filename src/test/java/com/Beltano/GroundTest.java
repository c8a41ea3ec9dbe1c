/*
 * Checks the ground clear: timed and warned clears of old items, per-world notices on entry and
 * drop, items in unloaded chunks, exclusions by material and name, and how world mode and listed
 * settings decide collecting, clearing and command use. Items spawned after an age step are young
 * and mark what a clear must leave.
 */
package com.Beltano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The ground clear, its warnings, unloaded chunks, exclusions and the world rules. */
class GroundTest extends ServerTestBase {

    @Test
    void timedClearWarnsThenRemovesOldItemsInClearWorldsOnly() throws Exception {
        // Interval 3 with a warning at 2: by the end of the 3.3 s wait the warning has gone to
        // Alice in world, not to Bob in the nether, and the clear has run once.
        start("itemClear.interval", 3, "itemClear.warningTimes", List.of(2));
        run("join Alice", "join Bob world_nether", "spawn world 1 1 STONE", "spawn world_nether 1 1 STONE",
                "age world 100", "age world_nether 100", "spawn world 2 2 DIRT", "wait 3.3");
        assertEquals("Items on the ground will be cleared in 2 seconds!", lastSaid("Alice"));
        assertEquals(List.of(), said("Bob"));
        // The dirt, spawned after aging, is young and survives; the aged nether stone survives
        // because the nether is not cleared with the default settings.
        assertEquals(1, run("items world").size());
        assertTrue(run("items world").get(0).startsWith("DIRT x1 at 2,2"));
        assertEquals(1, run("items world_nether").size());
    }

    @Test
    void clearWarningsComeOncePerWorldAndDropUntilReload() throws Exception {
        start();
        run("join Alice world_nether", "world Alice world", "world Alice world_nether", "world Alice world",
                "drop Alice STONE", "drop Alice STONE");
        // Four world changes and two drops yield only one notice on first entry and one drop
        // warning, since each is given once per world.
        assertEquals(2, said("Alice").size());
        assertEquals("Items left on the ground in this world are cleared from time to time.", said("Alice").get(0));
        // The clear countdown may have ticked once since start, so 60 and 59 both pass.
        assertTrue(said("Alice").get(1).matches("Dropped items here are cleared in (60|59) seconds\\."), said("Alice").get(1));
        run("abyss reload", "world Alice world_nether", "world Alice world", "drop Alice STONE");
        // After the reload both messages come again, so the once-only record is reset by reload.
        assertEquals(4, said("Alice").size());
    }

    @Test
    void itemsInUnloadedChunksAreReachedThroughATicket() throws Exception {
        start("itemClear.interval", 1, "worlds.list.world.collect-items", false, "worlds.list.world_the_end.collect-items", true);
        // Block 100,100 is chunk 6,6 (100 >> 4 = 6), which the later checks expect to be unloaded
        // again.
        run("spawn world_the_end 100 100 STONE 3", "spawn world 100 100 DIRT", "unload world_the_end 100 100", "unload world 100 100");
        assertEquals(List.of("STONE x3 at 100,100 age 0 unloaded"), run("items world_the_end"));
        run("abyss open", "wait 1.5");
        assertEquals(List.of(), run("items world_the_end"));
        assertEquals(List.of(), run("items world"), "the clear reaches the unloaded dirt");
        // Only the end stone was collected, since world has collect-items off; the dirt there was
        // cleared instead.
        assertTrue(run("abyss status").contains("[console] Items in inventory: 1/54"));
        assertFalse(server.getWorld("world_the_end").isChunkLoaded(6, 6), "the ticket is released");
        assertFalse(server.getWorld("world").isChunkLoaded(6, 6));
    }

    @Test
    void excludedMaterialsAndNamesAreNeitherCollectedNorCleared() throws Exception {
        // Written before start, so it starts from the bundled file; lowercase diamond still
        // matches DIAMOND, and NO_SUCH_ITEM only causes the warning checked below.
        write("exclude_items.yml", "excludedItems", List.of("diamond", "NO_SUCH_ITEM"), "excludedNames", List.of("Special", "&cRed"));
        start("itemClear.interval", 2);
        run("spawn world 1 1 DIAMOND", "spawn world 2 2 STONE 1 My Special Rock", "spawn world 3 3 DIRT", "spawn world 5 5 STONE 1 &cRed Rock", "age world 100", "abyss open");
        assertTrue(said("WARNING").contains("Invalid material in exclude_items.yml: NO_SUCH_ITEM"));
        // Only the dirt is collected: My Special Rock shows that an entry matches a name
        // containing it, and &cRed matches the coloured Red Rock.
        assertTrue(run("abyss status").contains("[console] Items in inventory: 1/54"));
        run("spawn world 4 4 COBBLESTONE", "age world 100", "wait 2.3");
        // The cobblestone is cleared; ages are cut off because they vary with timing.
        assertEquals(List.of("DIAMOND x1 at 1,1", "STONE x1 \"My Special Rock\" at 2,2", "STONE x1 \"Red Rock\" at 5,5"),
                run("items world").stream().map(line -> line.substring(0, line.indexOf(" age"))).sorted().toList());
    }

    @Test
    void worldRulesFollowModeAndListedSettings() throws Exception {
        start("itemClear.interval", 2, "worlds.list.world_nether.allow-command", false,
                "worlds.list.world_nether.collect-items", false, "worlds.list.world_nether.clear-items", false);
        // Blacklist mode with the end unlisted lets Alice use the command; the nether has
        // allow-command off.
        run("join Alice world_the_end", "join Bob world_nether", "as Alice abyss", "as Bob abyss");
        assertTrue(lastSaid("Alice").startsWith("The Abyss is closed."));
        assertEquals("The Abyss can't be used in this world.", lastSaid("Bob"));
        for (String world : List.of("world", "world_nether", "world_the_end")) {
            run("spawn " + world + " 1 1 STONE", "age " + world + " 100");
        }
        run("abyss open", "spawn world 2 2 DIRT", "spawn world_the_end 2 2 DIRT", "age world 100", "age world_the_end 100", "wait 2.3");
        assertEquals(List.of(), run("items world"), "collected, then cleared");
        assertEquals(1, run("items world_nether").size(), "neither collected nor cleared");
        assertEquals(1, run("items world_the_end").size(), "unlisted in blacklist mode: collected, not cleared");

        write("config.yml", "worlds.mode", "whitelist");
        // Whitelist mode leaves out the unlisted end: the new old stone is not collected on the
        // reopen, so the end keeps it along with the earlier dirt.
        run("abyss reload", "spawn world_the_end 3 3 STONE", "age world_the_end 100", "abyss close", "abyss open", "as Alice abyss");
        assertEquals("The Abyss can't be used in this world.", lastSaid("Alice"));
        assertEquals(2, run("items world_the_end").size(), "unlisted in whitelist mode: not collected");
    }
}

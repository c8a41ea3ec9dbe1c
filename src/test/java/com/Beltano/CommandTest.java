/*
 * Drives the plug-in through console lines and checks its replies for enabling, command names and
 * aliases, the checks behind /abyss, manual open and close, status, reload and tab completion.
 * Each test calls start, which writes the given config.yml pairs and enables a fresh plug-in in
 * the test's temporary folder, then run, which returns what its lines printed; said and lastSaid
 * pick lines by receiver. A second start in the same test keeps the data folder, so saved files
 * carry over.
 */
package com.Beltano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Enabling, the command and its subcommands, reload and tab completion. */
class CommandTest extends ServerTestBase {

    @Test
    void enableWritesDefaultsRegistersCommandAndKeepsTrackedChunks() throws Exception {
        // With no settings, start writes nothing, so config.yml must come out of the plug-in
        // identical to the bundled resource.
        start();
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(dataFile("config.yml").toPath()));
        assertTrue(dataFile("exclude_items.yml").exists() && dataFile("messages_EN.yml").exists());
        // Block 40,40 lies in chunk 2,2 (40 >> 4 = 2), which the stop below should save; the three
        // status lines use the main name, an alias and the namespaced form, hence three headers.
        run("abyss status", "otchlan status", "devabyss:abyss status", "spawn world 40 40 STONE 3");
        assertEquals(3, said("console").stream().filter(line -> line.equals("=== Abyss Status ===")).count());

        stop();
        assertTrue(Files.readString(dataFile("tracked_chunks.yml").toPath()).contains("2,2"));
        // Restarting with the main command renamed to Pit and hole as the only alias means abyss
        // must stop answering.
        start("mainCommand", "Pit", "aliases", List.of("hole"));
        assertTrue(said("INFO").contains("Loaded 1 tracked item chunk(s) from disk"));
        run("pit status", "hole status", "abyss status");
        // Only pit and hole print the header; abyss falls through to the unknown-command reply
        // checked next.
        assertEquals(2, said("console").stream().filter(line -> line.equals("=== Abyss Status ===")).count());
        assertEquals("Unknown command. Type \"/help\" for help.", lastSaid("console"));
    }

    @Test
    void abyssAsPlayerChecksPermissionWorldPlayersAndTime() throws Exception {
        // Each refusal below is cleared in turn (permission, then world, then player count, then
        // time), so the order of the checks is what is asserted.
        start("minPlayers", 2, "worlds.list.world_nether.allow-command", false);
        run("join Alice", "perm Alice abyss.use false", "as Alice abyss");
        assertEquals("You don't have permission to do that.", lastSaid("Alice"));
        run("perm Alice abyss.use true", "world Alice world_nether", "as Alice abyss");
        assertEquals("The Abyss can't be used in this world.", lastSaid("Alice"));
        run("world Alice world", "as Alice abyss");
        assertEquals("The Abyss needs 1 more player(s) online.", lastSaid("Alice"));
        run("join Bob", "as Alice abyss");
        // The countdown may have lost a second between start and the command, so both readings are
        // accepted.
        assertTrue(lastSaid("Alice").matches("The Abyss is closed\\. It opens in (30m 0s|29m 59s)\\."), lastSaid("Alice"));
        assertTrue(run("abyss open", "as Alice abyss", "view Alice").contains("view \"▌ THE VOID ▐\" size 54"));
        // The console has no inventory, so a bare abyss from it answers with the usage line.
        run("abyss");
        assertEquals("Only players can open the Abyss. Use: abyss [reload|open|close|status]", lastSaid("console"));
    }

    @Test
    void openCollectsOldItemsInCollectWorldsUntilFullAndClosesByItself() throws Exception {
        start("openTime", 1, "guiSize", 10, "worlds.list.world_nether.collect-items", false);
        run("join Bob", "as Bob abyss open");
        assertEquals("You don't have permission to do that.", lastSaid("Bob"));
        for (int x = 0; x < 10; x++) {
            run("spawn world " + x + " 0 STONE 64");
        }
        // The diamond is spawned after aging, so it is young and stays in the world; the nether
        // dirt is old, but its world does not collect.
        run("spawn world_nether 0 0 DIRT", "age world 100", "age world_nether 100", "spawn world 5 5 DIAMOND", "abyss open");
        assertEquals("Abyss manually opened!", lastSaid("console"));
        assertEquals("The Abyss is open! Use /abyss to take the items it swallowed.", lastSaid("Bob"));
        assertEquals(2, run("items world").size(), "guiSize 10 holds 9 stacks; one old and one young item stay");
        assertEquals(1, run("items world_nether").size());
        run("abyss open");
        assertEquals("Abyss is already open!", lastSaid("console"));
        // Open time is 1, so the 1.3 second wait (26 ticks) must pass the automatic close.
        run("wait 1.3");
        assertTrue(lastSaid("Bob").startsWith("The Abyss has closed."));
        assertTrue(run("abyss status").contains("[console] Status: CLOSED"));
    }

    @Test
    void closeEmptiesTheAbyssAndClosesViewers() throws Exception {
        start();
        run("join Alice", "spawn world 1 1 STONE 5", "age world 100", "abyss open", "as Alice abyss", "abyss close");
        // Closing must also close the GUI for anyone viewing it, leaving Alice with no open view.
        assertNull(server.getPlayer("Alice").getOpenInventory());
        assertEquals("Abyss manually closed!", lastSaid("console"));
        assertTrue(lastSaid("Alice").matches("The Abyss has closed\\. It opens again in (30m 0s|29m 59s)\\."), lastSaid("Alice"));
        assertTrue(run("abyss status").contains("[console] Items in inventory: 0/54"));
        run("abyss close");
        assertEquals("Abyss is already closed!", lastSaid("console"));
    }

    @Test
    void statusShowsStateCountdownItemsAndWorlds() throws Exception {
        start("worlds.mode", "whitelist", "openDuration", 90);
        run("join Alice", "wait 1.1");
        List<String> closed = run("abyss status");
        // The countdown line at index 2 depends on timing: starting from 90 s and read after the
        // 1.1 s wait it shows 1m 28s or 1m 29s, which the pattern covers, and removing it leaves
        // the rest for an exact comparison.
        assertTrue(closed.remove(2).matches("\\[console] Opens in: 1m 2\\ds"), closed.toString());
        assertEquals(List.of("[console] === Abyss Status ===", "[console] Status: CLOSED", "[console] Items in inventory: 0/54",
                "[console] World mode: WHITELIST", "[console] Configured worlds: [world]"), closed);
        run("spawn world 1 1 STONE", "age world 100", "abyss open");
        assertEquals(List.of("[console] === Abyss Status ===", "[console] Status: OPEN", "[console] Items in inventory: 1/54",
                "[console] World mode: WHITELIST", "[console] Configured worlds: [world]"), run("abyss status"));
    }

    @Test
    void reloadTakesChangedConfigAndMessagesAndKeepsItems() throws Exception {
        start();
        run("join Alice", "join Bob", "op Bob", "spawn world 1 1 STONE", "age world 100", "abyss open", "as Alice abyss", "as Alice abyss reload");
        assertEquals("You don't have permission to do that.", lastSaid("Alice"));
        // write loads the config.yml that enabling created, so only these three paths change.
        write("config.yml", "guiName", "&aPit", "worlds.list.world_nether.allow-command", false, "itemClear.interval", 5);
        write("messages_EN.yml", "reloadMessage", "&bAll fresh");
        run("as Bob abyss reload");
        assertEquals("All fresh", lastSaid("Bob"));
        assertEquals("inventory of Alice", run("view Alice").get(0), "the reload closes the old Abyss for its viewers");
        assertTrue(said("INFO").contains("Item clear scheduler started (every 5s)"));
        // Reopening shows the new title (&aPit printed without colour) with the collected stone
        // still in slot 0, so items survive the reload.
        assertTrue(run("as Alice abyss", "view Alice").containsAll(List.of("view \"Pit\" size 54", "  0: STONE x1")));
        run("world Alice world_nether", "as Alice abyss");
        assertEquals("The Abyss can't be used in this world.", lastSaid("Alice"));
    }

    @Test
    void tabCompletesSubcommandsTheSenderMayUse() throws Exception {
        start();
        run("join Alice", "join Bob", "op Bob");
        assertEquals(List.of("completions: []"), run("tab Alice abyss "));
        // Bob is an operator, so every subcommand is offered, in this order.
        assertEquals(List.of("completions: [reload, open, close, status]"), run("tab Bob abyss "));
        // The alias works for completion too, and the prefix RE matches reload regardless of case.
        assertEquals(List.of("completions: [reload]"), run("tab Bob otchlan RE"));
        run("perm Alice abyss.admin true");
        // abyss.admin alone unlocks open, close and status but not reload.
        assertEquals(List.of("completions: [open, close, status]"), run("tab Alice abyss "));
        assertEquals(List.of("completions: [status]"), run("tab console abyss st"));
        // After a complete subcommand and a space nothing more is offered.
        assertEquals(List.of("completions: []"), run("tab console abyss open "));
    }
}

/*
 * Runs the timed cycle through real waits on the server clock: the countdown waits for enough
 * players, reminds, opens, closes after the open time and starts over, and items that despawn or
 * are cleared around an open are followed. A wait of s seconds runs s × 20 ticks of 50 ms each.
 */
package com.Beltano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The timed open/close cycle, the despawn rescue and the clear when the Abyss opens. */
class CycleTest extends ServerTestBase {

    @Test
    void cycleRemindsAndWaitsAgainWhenTooFewPlayersAreLeft() throws Exception {
        // With a 60 s wait and a reminder at 1 minute, the reminder falls due as soon as the cycle
        // starts.
        start("openDuration", 60, "openTime", 1, "reminders", List.of(1));
        run("join Alice", "wait 1.1");
        assertTrue(said("INFO").contains("Enough players online (1/1) - starting abyss cycle"));
        assertEquals("The Abyss opens in 1 minute(s).", lastSaid("Alice"));
        write("config.yml", "minPlayers", 2);
        run("abyss reload", "abyss open", "wait 1.3");
        // Raising minPlayers to 2 and reloading leaves Alice alone, so after the 1 s open the
        // close message carries no countdown.
        assertEquals("The Abyss has closed. It opens again in ....", lastSaid("Alice"));
        run("wait 1.1");
        // The cycle must not start again while only one player is online.
        assertEquals(1, said("INFO").stream().filter(line -> line.contains("starting abyss cycle")).count());
        run("join Bob", "wait 1.1");
        assertTrue(said("INFO").contains("Enough players online (2/2) - starting abyss cycle"));
        assertEquals("The Abyss opens in 1 minute(s).", lastSaid("Bob"));
    }

    @Test
    void cycleOpensWhenTimeIsUpAndClosesAfterOpenTime() throws Exception {
        start("openDuration", 1, "openTime", 2);
        run("join Alice", "wait 2.2");
        assertEquals(List.of("The Abyss is open! Use /abyss to take the items it swallowed."), said("Alice"));
        run("wait 2.2");
        // openDuration is 1, so the next open is at most a second away when the close is read.
        assertTrue(said("Alice").get(1).matches("The Abyss has closed\\. It opens again in [01]s\\."), said("Alice").toString());
    }

    @Test
    void despawningItemGoesIntoOpenAbyss() throws Exception {
        start();
        // The first stacks reach 6000 ticks before the open and the diamond after it; only the
        // diamond is expected in the Abyss.
        run("spawn world 1 1 STONE 4", "spawn world 2 2 DIRT", "age world 6000", "abyss open", "spawn world 1 1 DIAMOND 2", "age world 6000");
        assertEquals(List.of(), run("items world"));
        assertTrue(run("abyss status").contains("[console] Items in inventory: 1/54"), "only the item that despawned while open");
    }

    @Test
    void onOpenClearWarnsThenClearsAfterTheCollection() throws Exception {
        start("openDuration", 2, "itemClear.interval", 0, "itemClear.warningTimes", List.of(1));
        // itemClear.interval 0 ties the clear to the open: Alice's dropped stone is aged to 100
        // ticks while the later diamond stays young, and Bob in the nether gets no clear messages.
        run("join Alice", "drop Alice STONE", "join Bob world_nether", "spawn world_nether 1 1 DIRT", "age world 100",
                "spawn world 9 9 DIAMOND", "wait 2.5");
        assertEquals(List.of("Dropped items here are cleared when the Abyss opens.",
                "Items on the ground will be cleared in 1 seconds, when the Abyss opens!",
                "Items on the ground are being cleared as the Abyss opens!",
                "The Abyss is open! Use /abyss to take the items it swallowed."), said("Alice"));
        assertEquals(List.of("The Abyss is open! Use /abyss to take the items it swallowed."), said("Bob"));
        assertEquals(List.of(), run("items world"), "the young diamond is cleared");
        assertEquals(1, run("items world_nether").size());
        assertTrue(run("abyss status").contains("[console] Items in inventory: 1/54"), "the old stone is collected first");
    }
}

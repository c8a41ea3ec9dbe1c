/*
 * Checks which clicks and drags the Abyss GUI cancels: raw slots 0 to 53 are the Abyss and 54 on
 * are the player's inventory, and an allowed click moves the stack across. With pagination on, the
 * last row holds the controls, and a cancelled take is still carried out by the plug-in a tick
 * later.
 */
package com.Beltano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** What players may do in the Abyss GUI, with and without pages. */
class GuiTest extends ServerTestBase {

    @Test
    void withoutPagesOnlyTakingFromTheAbyssIsAllowed() throws Exception {
        start();
        run("join Alice", "spawn world 1 1 STONE 5", "spawn world 2 2 DIRT 2", "age world 100", "abyss open", "as Alice abyss");
        // Taking from slot 0 and swapping slot 1 with the empty hotbar slot 1 only remove items,
        // so both pass.
        assertEquals(List.of("allowed", "allowed"), run("click Alice 0", "click Alice 1 key 1"));
        assertEquals(List.of("cancelled"), run("click Alice 54 shift"));
        // Putting DIRT down, or swapping in the stone that now sits in hotbar slot 0, would add to
        // the Abyss.
        assertEquals(List.of("cancelled", "cancelled"), run("click Alice 2 cursor DIRT", "click Alice 3 key 0"));
        // A drag is refused once it touches an Abyss slot such as 3.
        assertEquals(List.of("cancelled"), run("drag Alice 3 60"));
        assertEquals(List.of("allowed"), run("drag Alice 60 61"));
        assertEquals(List.of("view \"▌ THE VOID ▐\" size 54", "inventory of Alice", "  54: STONE x5", "  55: DIRT x2"), run("view Alice"));
    }

    @Test
    void pagesTurnHandOutItemsAndStopAtTheLimit() throws Exception {
        start("pagination.enabled", true, "pagination.itemsPerPage", 9, "pagination.limit", 2);
        for (int x = 1; x <= 20; x++) {
            run("spawn world " + x + " 0 STONE " + x);
        }
        run("join Alice", "age world 100", "abyss open", "as Alice abyss");
        assertEquals(2, run("items world").size(), "2 pages of 9 hold 18 stacks");
        List<String> first = run("view Alice");
        assertEquals("view \"▌ THE VOID ▐ [1/2]\" size 54", first.get(0));
        assertTrue(first.containsAll(List.of("  45: ARROW x1 \"« Previous page\"", "  49: PAPER x1 \"Page 1/2\"", "  53: ARROW x1 \"Next page »\"")));
        // The page indicator at 49 is cancelled and changes nothing.
        assertEquals(List.of("cancelled"), run("click Alice 49"));
        assertEquals(first, run("view Alice"));
        run("click Alice 53");
        List<String> second = run("view Alice");
        assertEquals("view \"▌ THE VOID ▐ [2/2]\" size 54", second.get(0));
        run("click Alice 45");
        assertEquals(first, run("view Alice"));

        // Keeps the part after the slot number of the first Abyss line, so the same stack can be
        // looked for at other slots.
        String taken = first.get(1).substring(first.get(1).indexOf(':'));
        assertEquals(List.of("cancelled"), run("click Alice 0"));
        // The click is cancelled, yet after a short wait the stack is in the player's first slot
        // and the page is refilled.
        List<String> after = run("wait 0.1", "view Alice");
        assertTrue(after.contains("  54" + taken), after.toString());
        assertTrue(after.contains("  49: PAPER x1 \"Page 1/2\"") && !after.contains("  0" + taken), after.toString());
        assertTrue(after.contains("  8" + second.get(1).substring(second.get(1).indexOf(':'))), "the next stored item moves up");
    }
}

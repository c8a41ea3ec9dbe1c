/*
 * Checks the update check against file URLs, and the message files: placeholders, & and hex
 * colours, a missing key and the English fallback for an unknown language.
 */
package com.Beltano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.junit.jupiter.api.Test;

/** The update check and the message files. */
class UpdateAndMessageTest extends ServerTestBase {

    private List<String> warningsAfterStart(String updateUrl) throws Exception {
        start("update-url", updateUrl);
        // The check runs asynchronously, so this polls for up to 60 × 50 ms = 3 s and stops at the
        // first warning.
        for (int i = 0; i < 60 && said("WARNING").isEmpty(); i++) {
            Thread.sleep(50);
        }
        return said("WARNING");
    }

    @Test
    void differingVersionIsLoggedAndToldToJoiningAdmins() throws Exception {
        // A file URI serves as update-url; its first line, 2.0, differs from the running 1.0.
        Path version = Files.writeString(folder.resolve("version"), "2.0\n");
        assertEquals(List.of("A new version is available: 2.0 (running 1.0)"), warningsAfterStart(version.toUri().toString()));
        // Bob is made an operator before joining, so only he gets the join message.
        run("op Bob", "join Alice", "join Bob");
        assertEquals(List.of(), said("Alice"));
        assertEquals(List.of("A new version of DEVAbyss is available: 2.0 (running 1.0)"), said("Bob"));

        Files.writeString(version, "1.0\n");
        // Equal versions give no warning, so this call waits out its full 3 s.
        assertEquals(List.of(), warningsAfterStart(version.toUri().toString()));
        run("op Bob", "join Bob");
        assertEquals(List.of(), said("Bob"));

        List<String> dead = warningsAfterStart(folder.resolve("missing").toUri().toString());
        assertEquals(1, dead.size());
        assertTrue(dead.get(0).startsWith("Could not check for updates"));
        assertTrue(run("abyss status").contains("[console] Status: CLOSED"), "the plug-in runs on");
    }

    @Test
    void languageFilePlaceholdersColoursAndEnglishFallback() throws Exception {
        Files.createDirectories(dataFile("").toPath());
        Files.writeString(dataFile("messages_PL.yml").toPath(), "notEnoughPlayers: \"&#c41e3a&lBrakuje %needed% graczy\"\n");
        // The language is given as pl, yet messages_PL.yml is found; with three players needed and
        // Alice online, %needed% becomes 2.
        start("language", "pl", "minPlayers", 3);
        run("join Alice", "as Alice abyss");
        assertEquals("Brakuje 2 graczy", lastSaid("Alice"));
        Component message = plugin.getMessageManager().get("notEnoughPlayers", "%needed%", "2");
        // The colour may sit on the root or on its first child, so both are accepted.
        Component styled = message.children().isEmpty() ? message : message.children().get(0);
        assertEquals(TextColor.fromHexString("#c41e3a"), styled.color());
        assertTrue(styled.hasDecoration(TextDecoration.BOLD));
        run("abyss open");
        assertEquals("openMessage", lastSaid("Alice"), "a key the file lacks gives the key");

        // The earlier start left minPlayers 3 in config.yml, which write loads again, so Bob is
        // told 2 more are needed.
        start("language", "xx");
        assertTrue(said("WARNING").contains("No message file for language XX - using messages_EN.yml"));
        run("join Bob", "as Bob abyss");
        assertEquals("The Abyss needs 2 more player(s) online.", lastSaid("Bob"));
    }
}

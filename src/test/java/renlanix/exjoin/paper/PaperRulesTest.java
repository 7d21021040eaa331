/*
 * Checks the selection rules behind the Paper messages by writing small config.yml and language
 * files, running console lines and comparing the broadcast texts. Every config begins with OFF.
 * broadcasts keeps only broadcast lines and strips their prefix, so assertions compare the bare
 * message text.
 */
package renlanix.exjoin.paper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules that the Paper jobs rest on: filters, chances, death causes and command prefixes. */
class PaperRulesTest extends PaperHostTest {
    /**
     * Prepended to each config so the update checker stays off.
     */
    static final String OFF = "update-checker: false\n";

    List<String> broadcasts(String... lines) {
        // Keeps only broadcast lines and cuts the 12-character "[broadcast] " prefix.
        return run(lines).stream().filter(line -> line.startsWith("[broadcast] ")).map(line -> line.substring(12)).toList();
    }

    @Test
    void worldServerAndPermissionFilters() throws Exception {
        start(OFF + """
                firstjoin:
                  enable: true
                  messages:
                    a: {text: [A], world: [nether], permission: {use: exjoin.vip}}
                    b: {text: [B], world: ['*'], server: [lobby]}
                    c: {text: [C], world: [the_end], server: ['*']}
                """);
        // b never appears, so the server filter lobby does not match this backend. Steve lacks
        // exjoin.vip for a, and c needs the_end.
        assertEquals(List.of(), broadcasts("join Steve nether", "join Bob world"));
        // Vip in nether has the permission a needs; Ender in the_end matches c, which accepts any
        // server.
        assertEquals(List.of("A", "C"), broadcasts("perm Vip exjoin.vip", "join Vip nether", "join Ender the_end"));
    }

    @Test
    void chanceTakesPercentTextAndZero() throws Exception {
        start(OFF + """
                firstjoin:
                  enable: true
                  messages:
                    never: {text: [never], chance: '0%'}
                    always: {text: [always], chance: 100}
                quit:
                  enable: true
                  messages:
                    first: {text: [first], chance: 0}
                    second: {text: [second], chance: 0}
                """);
        // Repeated 30 times because the choice is random. '0%' as text and 0 both mean never, yet
        // when every message has chance 0 the first one is still used.
        for (int i = 0; i < 30; i++) {
            assertEquals(List.of("always"), broadcasts("join P" + i));
            assertEquals(List.of("first"), broadcasts("quit P" + i));
        }
    }

    @Test
    void deathCauseResolution() throws Exception {
        // Causes are given as a plain string, a list, a section of weighted entries, a text with
        // %killer%, and a weapon entry.
        write("messages_ru.yml", """
                pvp-separator: 'от руки'
                death-causes:
                  DEFAULT: умер
                  FALL: [упал]
                  CONTACT_CACTUS: {a: {text: кактус, chance: 5}}
                  ENTITY_ATTACK_BY_PLAYER: 'пал от %killer%'
                  WEAPON_DIAMOND_SWORD: зарублен
                """);
        write("user.yml", """
                Users:
                  BOB:
                    death:
                      enable: true
                      causes:
                        FALL: свой
                        DEFAULT: [чужой]
                """);
        start(OFF + "death-message-format: '%player%: %message%'\n", "join Steve", "join Alex", "join Bob");
        assertEquals(List.of("Steve: упал"), broadcasts("death Steve FALL"));
        // CONTACT:CACTUS resolves to the key CONTACT_CACTUS.
        assertEquals(List.of("Steve: кактус"), broadcasts("death Steve CONTACT:CACTUS"));
        // LAVA has no entry, so DEFAULT applies.
        assertEquals(List.of("Steve: умер"), broadcasts("death Steve LAVA"));
        // A kill by a player uses ENTITY_ATTACK_BY_PLAYER with %killer% filled in.
        assertEquals(List.of("Steve: пал от Alex"), broadcasts("death Steve ENTITY_ATTACK Alex"));
        // With a weapon, the WEAPON_ entry is used instead, followed by pvp-separator and the
        // killer's name.
        assertEquals(List.of("Steve: зарублен от руки Alex"), broadcasts("death Steve ENTITY_ATTACK Alex DIAMOND_SWORD"));
        // An invisible killer's name follows §k after any colour codes; FALL with a killer also
        // takes the separator.
        assertTrue(broadcasts("death Steve FALL Alex invisible").get(0).matches("Steve: упал от руки (§.)*§kAlex"));
        assertEquals(List.of("Bob: свой"), broadcasts("death Bob FALL"));
        // Bob's own DEFAULT covers ENTITY_ATTACK even though the global file has
        // ENTITY_ATTACK_BY_PLAYER, and the separator and killer are still appended.
        assertEquals(List.of("Bob: чужой от руки Alex"), broadcasts("death Bob ENTITY_ATTACK Alex"));
        Set<String> suicides = Set.of("решил закончить всё здесь и сейчас", "самоликвидировался",
                "не выдержал тяжести бытия", "ушёл по собственному желанию");
        // SUICIDE has no entry in this file, so one of four fixed texts is picked, possibly after
        // colour codes.
        String suicide = broadcasts("death Steve SUICIDE").get(0);
        assertTrue(suicides.stream().anyMatch(line -> suicide.matches("Steve: (§.)*" + line)), suicide);
    }

    @Test
    void deathWithoutDeathCausesSection() throws Exception {
        write("messages_ru.yml", "pvp-separator: 'от руки'\n");
        start(OFF + "death-message-format: '%player%: %message%'\n", "join Steve", "join Alex");
        // Without death-causes, the fallback is §7умер followed by the separator and the killer.
        assertEquals(List.of("Steve: §7умер от руки Alex"), broadcasts("death Steve ENTITY_ATTACK Alex DIAMOND_SWORD"));
        assertTrue(broadcasts("death Steve SUICIDE").get(0).startsWith("Steve: "));
    }

    @Test
    void commandPrefixesAndMessageFormats() throws Exception {
        start(OFF + """
                firstjoin:
                  enable: true
                  messages:
                    a:
                      text: ['<gold>%op_player%</gold>']
                      commands: ['player:exjoin debug', 'server:exjoin reloadusers', 'proxy:send %player% lobby', 'velocity:alert hi', 'say plain']
                """, "op Alex");
        List<String> lines = run("join Alex");
        // The gold tag becomes §6, and %op_player% takes the player's name.
        assertEquals("[broadcast] §6Alex", lines.get(0));
        // player: runs the command as the player and server: runs it as console. proxy: and
        // velocity: go out as plugin messages on exjoin:main. An unprefixed command runs nowhere.
        assertEquals(List.of("[command] Alex: exjoin debug", "[command] CONSOLE: exjoin reloadusers"),
                lines.stream().filter(line -> line.startsWith("[command]")).toList());
        assertEquals(List.of("[plugin message] Alex exjoin:main " + utf("send Alex lobby"), "[plugin message] Alex exjoin:main " + utf("alert hi")),
                lines.stream().filter(line -> line.startsWith("[plugin message]")).toList());
        assertFalse(lines.stream().anyMatch(line -> line.contains("plain")), lines::toString);
    }

    static String utf(String command) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length followed by the modified UTF-8 bytes, which the host
        // prints as hex.
        new DataOutputStream(bytes).writeUTF(command);
        return HexFormat.of().formatHex(bytes.toByteArray());
    }
}

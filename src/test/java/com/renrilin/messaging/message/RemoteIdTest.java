/*
 * Walks the class folder that holds Message and loads each class without initialising it. For each
 * concrete IMessage class it creates an instance with the no-argument constructor and fails if two
 * classes share the low 16 bits of their remote id. Clashes are collected in a sorted map, so one
 * failure lists every pair.
 */
package com.renrilin.messaging.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.messaging.IMessage;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class RemoteIdTest {

    /**
     * The wire carries a message's remote id cut to 16 bits, so no two message classes of the
     * build may share those bits.
     */
    @Test
    void messageClassesHaveDistinctWireIds() throws Exception {
        final Path classes = Paths.get(Message.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final List<String> names;
        try (Stream<Path> files = Files.walk(classes)) {
            // Turns each path, relative to the root, into a binary class name: it drops ".class"
            // (6 characters) and turns either separator into a dot; nested classes keep their '$'.
            names = files.map(p -> classes.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                .map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.')).collect(Collectors.toList());
        }
        final Map<Short, String> owners = new HashMap<Short, String>();
        final Map<String, String> clashes = new TreeMap<String, String>();
        for (String name : names) {
            // Passing false skips static initialisers during the scan; only the message classes
            // instantiated below get initialised.
            final Class<?> c = Class.forName(name, false, Message.class.getClassLoader());
            if (IMessage.class.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                // Every concrete IMessage needs a no-argument constructor or this throws. The
                // short cast keeps the low 16 bits, so for example ids 0x10001 and 0x00001 both
                // become 1 and clash.
                final short wireId = (short) ((IMessage) c.getDeclaredConstructor().newInstance()).getRemoteId();
                // put returns the earlier owner of the same wire id, and a non-null result marks a
                // clash.
                final String other = owners.put(wireId, name);
                if (other != null) {
                    clashes.put(name, other);
                }
            }
        }
        assertEquals(Map.of(), clashes);
    }
}

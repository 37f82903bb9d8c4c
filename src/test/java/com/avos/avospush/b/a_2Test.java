/*
 * Tests a_2 over the getter and setter of a nested bean: one test passes real accessors, the other
 * passes null for both and expects the target untouched and a null read.
 */
package com.avos.avospush.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class a_2Test {
    public static class Installation {
        private String channel;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }
    }

    @Test
    public void readsAndWritesThePropertyThroughItsAccessors() throws Exception {
        // The second argument is the alias: blank here, and "ch" in the last assertion, where the
        // accessors can be null because only the name is read there.
        a_2 property = new a_2("channel", "", Installation.class.getMethod("getChannel"),
                Installation.class.getMethod("setChannel", String.class), String.class);
        Installation target = new Installation();

        property.a(target, "beta");

        assertEquals("beta", target.getChannel());
        assertEquals("beta", property.a(target));
        assertEquals("a blank alias names the property by its field", "channel", property.a());
        assertEquals("ch", new a_2("channel", "ch", null, null, String.class).a());
    }

    @Test
    public void aMissingAccessorEndsQuietly() {
        a_2 property = new a_2("channel", "", null, null, String.class);
        Installation target = new Installation();
        target.setChannel("kept");

        property.a(target, "lost");

        assertEquals("kept", target.getChannel());
        assertNull(property.a(target));
    }
}

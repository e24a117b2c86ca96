package pl.bralelix.versacontrol.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaskedWatcherTest {

    @Test
    public void rawHexIsMaskedAndUpperCased() {
        assertEquals("0A:1B:2C:3D:4E:5F", MaskedWatcher.format("HH:HH:HH:HH:HH:HH", "0a1b2c3d4e5f"));
        assertEquals("0A 1B 2", MaskedWatcher.format("HH HH HH HH HH HH HH HH", "0A 1b2"));
        assertEquals("0A:1B", MaskedWatcher.format("HH:HH", "0A:1BG77"));
    }
}

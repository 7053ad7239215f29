/*
 * Checks that getType undoes getValue for every DecType and RecEventType constant, that code 100
 * gives TF_CACHE_BUF_FULL, and that codes 13 and 9 give null.
 */
package com.obravia.avplayer.contact;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EventCodeTest {
    @Test
    public void eachCodeMapsToItsConstantAndAnUnknownCodeToNull() {
        for (DecType type : DecType.values()) {
            assertSame(type, DecType.getType(type.getValue()));
        }
        assertSame(DecType.TF_CACHE_BUF_FULL, DecType.getType(100));
        assertNull(DecType.getType(13));
        for (RecEventType type : RecEventType.values()) {
            assertSame(type, RecEventType.getType(type.getValue()));
        }
        assertNull(RecEventType.getType(9));
    }
}

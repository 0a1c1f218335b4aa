/*
 * Checks that FVersion compares parts as numbers: 1.10 beats 1.9, a missing trailing part counts
 * as zero so 1.0 and 1.0.0 tie, and a nonzero extra part wins.
 */
package com.valbevan.service.kbdrmsrv.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FVersionTest {

    @Test
    public void comparesDottedPartsAsNumbers() {
        assertTrue(new FVersion("1.10").isLargeThan("1.9"));
        assertFalse(new FVersion("1.9").isLargeThan("1.10"));
        assertFalse(new FVersion("1.0").isLargeThan("1.0.0"));
        assertFalse(new FVersion("1.0.0").isLargeThan("1.0"));
        assertTrue(new FVersion("1.0.1").isLargeThan("1.0"));
    }
}

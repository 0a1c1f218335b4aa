/*
 * Compares dotted version strings part by part as integers, so 1.10 is larger than 1.9. The first
 * differing part decides. Missing parts and unparsable parts count as 0, so 1.0 equals 1.0.0, and
 * equal versions give false.
 */
package com.valbevan.service.kbdrmsrv.impl;

public class FVersion {

    private final String[] m_Parts;

    public FVersion(String version) {
        m_Parts = version.split("\\.");
    }

    public boolean isLargeThan(String other) {
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(m_Parts.length, otherParts.length); i++) {
            int mine = part(m_Parts, i), theirs = part(otherParts, i);
            if (mine != theirs) return mine > theirs;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        try {
            return Integer.parseInt(parts[i].trim());
        } catch (Exception ex) {
            return 0;
        }
    }
}

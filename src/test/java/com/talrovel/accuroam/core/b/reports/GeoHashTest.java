/*
 * Tests GeoHash on three fronts: encoding a position at a bit precision, decoding a hash to its
 * bounding box, and computing neighbours and ancestors. A hash string is the geohash characters
 * followed by a digit giving how many bits the last character uses, so "ezs02" is 15 bits from
 * "ezs" plus 2 from "0". Expected boxes and neighbours follow standard geohash rules, including
 * cells that cross into another parent prefix.
 */
package com.talrovel.accuroam.core.b.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeoHashTest {

    /**
     * Must match the direction numbering getAdjacent expects.
     */
    private static final int NORTH = 0, EAST = 1, WEST = 2, SOUTH = 3;

    @Test
    public void encodesAPositionAndDecodesABoxThatContainsIt() {
        // Standard geohashes (all 5 bits in the last character): u4pruydqqvj and ezs42.
        assertEquals("u4pruydqqvj5", new GeoHash(57.64911, 10.40744, 55).getHash());
        GeoHash hash = new GeoHash(42.6, -5.6, 25);
        assertEquals("ezs425", hash.getHash());

        BoundingBox2 box = new GeoHash("ezs425").toBoundingBox();
        // 25 bits split into 13 longitude and 12 latitude bits, since interleaving starts with
        // longitude: 180/2^12 and 360/2^13 both give cells of 0.0439453125 degrees.
        assertEquals(42.5830078125, box.latitudeRange.min, 1e-9);
        assertEquals(42.626953125, box.latitudeRange.max, 1e-9);
        assertEquals(-5.625, box.longitudeRange.min, 1e-9);
        assertEquals(-5.5810546875, box.longitudeRange.max, 1e-9);
        assertTrue(box.latitudeRange.min <= 42.6 && 42.6 <= box.latitudeRange.max);
        assertTrue(box.longitudeRange.min <= -5.6 && -5.6 <= box.longitudeRange.max);

        // 17 bits: "ezs" plus 2 bits (latitude, longitude) in the last character.
        assertEquals("ezs02", new GeoHash(42.6, -5.6, 17).getHash());
        box = new GeoHash("ezs02").toBoundingBox();
        // 17 bits give 9 longitude and 8 latitude bits: 360/512 and 180/256 both give 0.703125
        // degrees.
        assertEquals(42.1875, box.latitudeRange.min, 1e-9);
        assertEquals(42.890625, box.latitudeRange.max, 1e-9);
        assertEquals(-5.625, box.longitudeRange.min, 1e-9);
        assertEquals(-4.921875, box.longitudeRange.max, 1e-9);
    }

    @Test
    public void adjacentHashesAreTheNeighbouringCells() {
        // ezs42: standard neighbours n ezs48, e ezs43, w ezefr, s ezs40 (west crosses into eze).
        assertAdjacent("ezs425", "ezs485", "ezs435", "ezefr5", "ezs405");
        // 2 bits in the last char; west and south cross into the parent's neighbours eze and ezk.
        assertAdjacent("ezs02", "ezsh2", "ezs82", "eze82", "ezkh2");
        // 3 bits (13 bits in all, an odd total); north crosses from ez into gb.
        assertAdjacent("ezs3", "gbh3", "ezw3", "ezd3", "ezh3");
        // 4 bits.
        assertAdjacent("ezs4", "ezu4", "ezw4", "ezd4", "ezk4");

        // Going north and back south returns to the start.
        assertEquals("ezs02", new GeoHash("ezs02").getAdjacent(NORTH).getAdjacent(SOUTH).getHash());
    }

    @Test
    public void ancestorsRunUpToTheTopLevel() {
        // every second level up from 14 bits; the 11-bit "6gh1" has the full characters "6g5" as parent
        assertEquals(Arrays.asList("02", "64", "601", "6d3", "6g5", "6gs2"), hashes(new GeoHash("6gy4").getAncestors()));
        // at the top level (1 bit) there is no parent, so no grandparent
        assertEquals(Collections.singletonList("01"), hashes(new GeoHash("43").getAncestors()));
        assertTrue(new GeoHash("01").getAncestors().isEmpty());
    }

    /**
     * Keeps the list order, so the assertions also check the order of ancestors.
     */
    private static List<String> hashes(List<GeoHash> geoHashes) {
        List<String> hashes = new ArrayList<>();
        for (GeoHash geoHash : geoHashes) {
            hashes.add(geoHash.getHash());
        }
        return hashes;
    }

    /**
     * Arguments run north, east, west, south, matching the constants 0 to 3.
     */
    private static void assertAdjacent(String hash, String north, String east, String west, String south) {
        GeoHash geoHash = new GeoHash(hash);
        assertEquals(north, geoHash.getAdjacent(NORTH).getHash());
        assertEquals(east, geoHash.getAdjacent(EAST).getHash());
        assertEquals(west, geoHash.getAdjacent(WEST).getHash());
        assertEquals(south, geoHash.getAdjacent(SOUTH).getHash());
    }
}

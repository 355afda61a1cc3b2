/*
 * Pins the text formats the app reads and writes: gdf reads brace answers made of key:value;
 * pairs, json reads JSON text, and gdf also escapes values for the brace format and hex-encodes
 * and hashes strings.
 */
package com.drarovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class fields_Test {

    @Test
    public void gdf_get_field_reads_nested_missing_and_empty_fields() {
        // Holds each kind of value once: a nested brace group, a value full of colons, a JSON
        // object with commas and brackets, a key with no colon and a key with nothing after its
        // colon.
        String answer = "{version:{protocol:qbp;release:1;};mac:00:1A:2B:3C:4D:01;json:{\"a\":[1,2],\"b\":{\"c\":1}};bare;empty:;}";
        assertEquals("{protocol:qbp;release:1;}", gdf.get_field(answer, "version"));
        assertEquals("qbp", gdf.get_field(gdf.get_field(answer, "version"), "protocol"));
        assertEquals("00:1A:2B:3C:4D:01", gdf.get_field(answer, "mac"));
        assertEquals("{\"a\":[1,2],\"b\":{\"c\":1}}", gdf.get_field(answer, "json"));
        assertEquals("", gdf.get_field(answer, "bare"));
        assertEquals("", gdf.get_field(answer, "empty"));
        // Lookup is top-level only: protocol sits inside version, so asking the whole answer for
        // it gives null.
        assertNull(gdf.get_field(answer, "protocol"));
        assertNull(gdf.get_field(answer, "missing"));
        // Sequences count from 0 and give null past their end.
        assertEquals("{3;4;}", gdf.get_sequence("{1;2;{3;4;};}", 2));
        assertNull(gdf.get_sequence("{1;2;}", 2));
    }

    @Test
    public void json_get_field_reads_nested_missing_and_empty_fields() {
        String answer = "{\"num\":2,\"name\":[\"Back door\",\"\"],\"rate\":{\"va\":\"1000\"},\"empty\":\"\"}";
        assertEquals("2", json.get_field(answer, "num"));
        assertEquals("{\"va\":\"1000\"}", json.get_field(answer, "rate"));
        assertEquals("Back door", json.get_sequence(json.get_field(answer, "name"), 0));
        assertEquals("", json.get_sequence(json.get_field(answer, "name"), 1));
        assertEquals("", json.get_field(answer, "empty"));
        assertNull(json.get_field(answer, "va"));
        assertNull(json.get_field(answer, "missing"));
        assertNull(json.get_sequence(json.get_field(answer, "name"), 2));
        assertNull(json.get_field("(NAK", "num"));
    }

    @Test
    public void gdf_encodes_for_the_brace_format_and_hashes_passwords() {
        // ';', '{', '}' and '%' become % plus two uppercase hex digits, while encode_xx writes
        // every character as its two hex digits.
        assertEquals("a%3Bb%7Bc%7D%25", gdf.encode("a;b{c}%"));
        assertEquals("613B", gdf.encode_xx("a;"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", gdf.sha_hex("abc"));
    }
}

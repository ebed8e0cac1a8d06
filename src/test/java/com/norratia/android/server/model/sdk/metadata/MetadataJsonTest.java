/*
 * Round-trips metadata filters and facets through their Gson type adapters for the STRING, DOUBLE
 * and INTEGER types. Written JSON must match the input exactly, key order included. Defaults are
 * checked: a missing operator reads as EQ, an absent size is written as 0, and facet entries
 * lacking a value or a count are dropped. A null object, or one whose type is null, writes JSON
 * null. An unknown type, a missing type, an array or JSON null all read as null, while an unknown
 * operator throws.
 */
package com.norratia.android.server.model.sdk.metadata;

import static org.junit.Assert.*;

import com.google.gson.TypeAdapter;

import java.io.IOException;

import org.junit.Test;

public class MetadataJsonTest {
    /**
     * The adapters are raw-typed: the value's Java type follows the JSON "type" field, not a
     * generic argument.
     */
    private final TypeAdapter<MetadataFilter> filters = MetadataFilter.newTypeAdapter();
    private final TypeAdapter<MetadataFacet> facets = MetadataFacet.newTypeAdapter();

    @Test
    public void filtersOfEachTypeAreWrittenAndRead() throws IOException {
        String[] json = {"{\"type\":\"STRING\",\"operator\":\"NE\",\"key\":\"tags\",\"value\":\"speedrun\"}",
                "{\"type\":\"DOUBLE\",\"operator\":\"GE\",\"key\":\"time\",\"value\":2.5}",
                "{\"type\":\"INTEGER\",\"operator\":\"LT\",\"key\":\"level\",\"value\":2}"};
        Object[] values = {"speedrun", 2.5, 2};
        for (int i = 0; i < json.length; i++) {
            MetadataFilter read = filters.fromJson(json[i]);
            // The read value is a String, Double or Integer according to the type field, as the
            // values array lists.
            assertEquals(values[i], read.value);
            read.value = String.valueOf(read.value);   // callers hold numbers as text; they are sent as numbers
            assertEquals(json[i], filters.toJson(read));
        }
        // A filter without an operator reads as EQ, and one without a value leaves it null.
        MetadataFilter read = filters.fromJson("{\"type\":\"STRING\",\"key\":\"tags\"}");
        assertEquals(MetadataOperator.EQ, read.operator);
        assertNull(read.value);
    }

    @Test
    public void facetsOfEachTypeAreWrittenAndRead() throws IOException {
        String[] json = {"{\"type\":\"STRING\",\"size\":5,\"key\":\"tags\",\"values\":[{\"value\":\"speedrun\",\"count\":3},{\"value\":\"secret\",\"count\":1}]}",
                "{\"type\":\"DOUBLE\",\"size\":5,\"key\":\"time\",\"values\":[{\"value\":2.5,\"count\":2}]}",
                "{\"type\":\"INTEGER\",\"size\":5,\"key\":\"level\",\"values\":[{\"value\":2,\"count\":4}]}"};
        Object[] firstValues = {"speedrun", 2.5, 2};
        for (int i = 0; i < json.length; i++) {
            MetadataFacet facet = facets.fromJson(json[i]);
            // The cast is needed because values is raw, and each entry's value is typed by the
            // facet's type field.
            assertEquals(firstValues[i], ((MetadataFacet.FacetValue) facet.values.get(0)).value);
            assertEquals(json[i], facets.toJson(facet));
        }
        // Entries lacking a value or a count are skipped; without "values" none are written.
        MetadataFacet facet = facets.fromJson("{\"type\":\"INTEGER\",\"key\":\"level\",\"values\":[{\"value\":1},{\"count\":2},{\"value\":3,\"count\":1}]}");
        // The first two entries are dropped for lacking a count or a value, and the missing size
        // is written as 0.
        assertEquals("{\"type\":\"INTEGER\",\"size\":0,\"key\":\"level\",\"values\":[{\"value\":3,\"count\":1}]}", facets.toJson(facet));
        // With no values in the input, the written JSON has no values key at all.
        assertEquals("{\"type\":\"STRING\",\"size\":0,\"key\":\"tags\"}", facets.toJson(facets.fromJson("{\"type\":\"STRING\",\"key\":\"tags\"}")));
    }

    @Test
    public void nullMissingAndUnknownTypesGiveNull() throws IOException {
        MetadataFilter<String> untyped = new MetadataFilter<String>();
        untyped.type = null;
        MetadataFacet<String> untypedFacet = new MetadataFacet<String>();
        untypedFacet.type = null;
        // A null object and an object with a null type both write the literal null.
        assertEquals("null null null null", filters.toJson(null) + " " + filters.toJson(untyped) + " "
                + facets.toJson(null) + " " + facets.toJson(untypedFacet));
        // Both adapters give null for all four inputs instead of throwing.
        for (String json : new String[] {"{\"type\":\"DATE\",\"key\":\"day\"}", "{\"key\":\"day\"}", "[]", "null"}) {
            assertNull(json, filters.fromJson(json));
            assertNull(json, facets.fromJson(json));
        }
        // Unlike an unknown type, an unknown operator raises IllegalArgumentException.
        try {
            filters.fromJson("{\"type\":\"STRING\",\"operator\":\"LIKE\"}");
            fail("an unknown operator is not caught");
        } catch (IllegalArgumentException expected) {
        }
    }
}

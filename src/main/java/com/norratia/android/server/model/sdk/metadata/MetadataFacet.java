/*
 * Models a metadata facet (a key, a type tag, a size and a list of value/count pairs) and supplies
 * a Gson adapter that turns it into a JSON object and back. The writer emits type, size, key and a
 * values array, casting each stored value by the type tag. The reader first parses the whole input
 * into a tree with DeviceConfigCache.parseJson, so "type" can be read before anything else and
 * choose how every other field is converted.
 */
package com.norratia.android.server.model.sdk.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.norratia.android.device.DeviceConfigCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MetadataFacet<T> {
    /**
     * Selects how each bucket value is written and read; the adapters never check the generic
     * parameter, only this tag.
     */
    public MetadataType type = MetadataType.STRING;

    /**
     * Carried through unchanged as the JSON "size" field; nothing here derives it from the length
     * of values.
     */
    public int size = 0;
    public String key;
    /**
     * May be null: the writer then omits "values" entirely, and the reader leaves it null when the
     * key is absent.
     */
    public List<FacetValue<T>> values;

    public MetadataFacet() {
    }

    /**
     * Works on the raw MetadataFacet type so one adapter serves every element type; generics are
     * erased at runtime, so the type tag alone restores which conversion applies.
     */
    public static TypeAdapter<MetadataFacet> newTypeAdapter() {
        return new TypeAdapter<MetadataFacet>() {
            @Override
            public final void write(JsonWriter out, MetadataFacet value) throws IOException {
                // Without a type tag the values cannot be cast, so a facet with a null type is
                // written as JSON null, the same as a null facet.
                if (value == null || value.type == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                out.name("type").value(value.type.name());
                out.name("size").value(value.size);
                out.name("key").value(value.key);
                if (value.values != null) {
                    out.name("values");
                    out.beginArray();
                    // Items come back as Object because the adapter handles the raw type, hence
                    // the explicit cast to FacetValue.
                    for (Object item : value.values) {
                        FacetValue<?> facetValue = (FacetValue<?>) item;
                        out.beginObject();
                        // Each stored value's runtime class must match the tag, or the cast throws
                        // ClassCastException; for example, a tag of INTEGER with value 7 and count
                        // 3 writes {"value":7,"count":3}.
                        switch (value.type) {
                            case STRING:
                                out.name("value").value((String) facetValue.value);
                                break;
                            case DOUBLE:
                                out.name("value").value(((Double) facetValue.value).doubleValue());
                                break;
                            case INTEGER:
                                out.name("value").value(((Integer) facetValue.value).intValue());
                                break;
                        }
                        out.name("count").value(facetValue.count);
                        out.endObject();
                    }
                    out.endArray();
                }
                out.endObject();
            }

            @Override
            public final MetadataFacet read(JsonReader in) throws IOException {
                DeviceConfigCache dcc = new DeviceConfigCache();
                MetadataFacet facet = null;
                // Reading into a tree lets the code look up "type" first, whatever order the
                // fields arrive in.
                JsonElement je = DeviceConfigCache.parseJson(in);
                // Input that is not a JSON object leaves facet null, and null is returned.
                if (je.isJsonObject()) {
                    JsonObject root = je.getAsJsonObject();
                    if (root.has("type")) {
                        MetadataType type = null;
                        // A type name with no matching MetadataType constant makes the whole facet
                        // read as null instead of throwing.
                        try {
                            type = MetadataType.valueOf(root.get("type").getAsString());
                        } catch (IllegalArgumentException e) {
                            return null;
                        }

                        // Each branch sets the tag to match the chosen case, so a facet that is
                        // read and then written again uses the same conversion.
                        switch (type) {
                            case STRING:
                                facet = new MetadataFacet<String>();
                                facet.type = MetadataType.STRING;
                                break;
                            case DOUBLE:
                                facet = new MetadataFacet<Double>();
                                facet.type = MetadataType.DOUBLE;
                                break;
                            case INTEGER:
                                facet = new MetadataFacet<Integer>();
                                facet.type = MetadataType.INTEGER;
                                break;
                        }


                        // A missing "size" leaves the default of 0.
                        if (root.has("size")) {
                            facet.size = root.get("size").getAsInt();
                        }
                        if (root.has("key")) {
                            facet.key = root.get("key").getAsString();
                        }
                        if (root.has("values")) {
                            JsonArray values = root.getAsJsonArray("values");

                            // The list is created only when "values" is present, which mirrors the
                            // writer leaving the field out for a null list.
                            switch (type) {
                                case STRING:
                                    facet.values = new ArrayList<FacetValue<String>>();
                                    break;
                                case DOUBLE:
                                    facet.values = new ArrayList<FacetValue<Double>>();
                                    break;
                                case INTEGER:
                                    facet.values = new ArrayList<FacetValue<Integer>>();
                                    break;
                            }

                            for (int i = 0; i < values.size(); i++) {
                                JsonElement el = values.get(i);
                                JsonObject value = el.getAsJsonObject();
                                // Entries missing either "value" or "count" are dropped without
                                // error; for example, {"value":"a"} adds nothing.
                                if (value.has("value") && value.has("count")) {
                                    switch (type) {
                                        case STRING:
                                            facet.values.add(new FacetValue(value.getAsJsonPrimitive("value").getAsString(), value.getAsJsonPrimitive("count").getAsInt()));
                                            break;
                                        case DOUBLE:
                                            facet.values.add(new FacetValue(value.getAsJsonPrimitive("value").getAsDouble(), value.getAsJsonPrimitive("count").getAsInt()));
                                            break;
                                        case INTEGER:
                                            facet.values.add(new FacetValue(value.getAsJsonPrimitive("value").getAsInt(), value.getAsJsonPrimitive("count").getAsInt()));
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }

                return facet;
            }
        };
    }

    /**
     * One bucket of a facet, a value paired with its count, written as an object with "value" and
     * "count" fields.
     */
    public static class FacetValue<T> {
        public T value;
        public int count;

        public FacetValue(T value, int count) {
            this.value = value;
            this.count = count;
        }
    }
}

/*
 * Models a metadata filter (key, operator, value and a type tag) and provides a Gson adapter for
 * it. The writer expects the value to be held as a String and, for DOUBLE and INTEGER tags, parses
 * it into a JSON number. The reader parses the input into a tree, picks the type from "type", then
 * stores the value as a String, Double or Integer to match.
 */
package com.norratia.android.server.model.sdk.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.norratia.android.device.DeviceConfigCache;

import java.io.IOException;

public class MetadataFilter<T> {
    public MetadataType type = MetadataType.STRING;
    /**
     * Stays EQ when the JSON has no "operator" field.
     */
    public MetadataOperator operator = MetadataOperator.EQ;

    public String key;
    /**
     * Holds a String on the writing side for every type tag, but a Double or Integer after reading
     * a DOUBLE or INTEGER filter.
     */
    public T value;

    public MetadataFilter() {
    }

    public static TypeAdapter<MetadataFilter> newTypeAdapter() {
        return new TypeAdapter<MetadataFilter>() {
            @Override
            public final void write(JsonWriter out, MetadataFilter value) throws IOException {
                if (value == null || value.type == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                out.name("type").value(value.type.name());
                // The operator is written by constant name, which is the same name read expects
                // back.
                out.name("operator").value(value.operator.name());
                out.name("key").value(value.key);
                switch (value.type) {
                    case STRING:
                        out.name("value").value((String) value.value);
                        break;
                    case DOUBLE:
                        // For example, "2.5" with a DOUBLE tag is written as the number 2.5, and
                        // "42" with INTEGER as 42; a non-numeric string throws
                        // NumberFormatException out of write.
                        out.name("value").value(Double.parseDouble((String) value.value));
                        break;
                    case INTEGER:
                        out.name("value").value(Integer.parseInt((String) value.value));
                        break;
                }

                out.endObject();
            }

            @Override
            public final MetadataFilter read(JsonReader in) throws IOException {
                DeviceConfigCache dcc = new DeviceConfigCache();
                MetadataFilter filter = null;
                JsonElement je = DeviceConfigCache.parseJson(in);
                if (je.isJsonObject()) {
                    JsonObject root = je.getAsJsonObject();
                    if (root.has("type")) {
                        MetadataType type = null;
                        try {
                            // An unknown type name yields a null filter rather than an exception.
                            type = MetadataType.valueOf(root.get("type").getAsString());
                        } catch (IllegalArgumentException e) {
                            return null;
                        }

                        switch (type) {
                            case STRING:
                                filter = new MetadataFilter<String>();
                                break;
                            case DOUBLE:
                                filter = new MetadataFilter<Double>();
                                break;
                            case INTEGER:
                                filter = new MetadataFilter<Integer>();
                                break;
                        }

                        // The tag is set once here for whichever branch ran above.
                        filter.type = type;
                        if (root.has("operator")) {
                            // Unlike type, an operator name with no matching constant is not
                            // caught, so valueOf's IllegalArgumentException leaves read.
                            filter.operator = MetadataOperator.valueOf(root.get("operator").getAsString());
                        }
                        if (root.has("key")) {
                            filter.key = root.get("key").getAsString();
                        }
                        if (root.has("value")) {
                            // The stored value's class follows the tag: getAsDouble gives a Double
                            // and getAsInt an Integer.
                            switch (type) {
                                case STRING:
                                    filter.value = root.get("value").getAsString();
                                    break;
                                case DOUBLE:
                                    filter.value = root.get("value").getAsDouble();
                                    break;
                                case INTEGER:
                                    filter.value = root.get("value").getAsInt();
                                    break;
                            }
                        }
                    }
                }

                return filter;
            }
        };
    }
}

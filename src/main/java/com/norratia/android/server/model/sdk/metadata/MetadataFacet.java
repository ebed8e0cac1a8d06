package com.norratia.android.server.model.sdk.metadata;

import com.a.a.KC_g;
import com.a.a.KC_i;
import com.a.a.KC_l;
import com.a.a.KC_r;
import com.a.a.d.KC_a;
import com.a.a.d.KC_c;
import com.norratia.android.device.DeviceConfigCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A metadata key with its distinct values and a count for each, mapped to and from JSON by the
 * adapter below. type decides the runtime class of every FacetValue.value: String, Double or
 * Integer.
 */
public class MetadataFacet<T> {
    public MetadataType type = MetadataType.STRING;

    public int size = 0;
    public String key;
    public List<FacetValue<T>> values;

    public MetadataFacet() {
    }

    /**
     * Writing and reading both switch on type. A new MetadataType needs a case in every switch
     * here, or its values are dropped.
     */
    public static KC_r<MetadataFacet> newTypeAdapter() {
        return new KC_r<MetadataFacet>() {
            @Override
            public final void write(KC_c out, MetadataFacet value) throws IOException {
                // A null facet or a null type is written as JSON null, since the values cannot be
                // encoded without knowing their type.
                if (value == null || value.type == null) {
                    out.f();
                    return;
                }
                out.d();
                out.a("type").b(value.type.name());
                out.a("size").a(value.size);
                out.a("key").b(value.key);
                if (value.values != null) {
                    out.a("values");
                    out.b();
                    // Each value is cast to the class that type names. A value of another class
                    // throws ClassCastException partway through the output.
                    for (Object item : value.values) {
                        FacetValue<?> f = (FacetValue<?>) item;
                        out.d();
                        switch (value.type) {
                            case STRING:
                                out.a("value").b((String) f.value);
                                break;
                            case DOUBLE:
                                out.a("value").a(((Double) f.value).doubleValue());
                                break;
                            case INTEGER:
                                out.a("value").a(((Integer) f.value).intValue());
                                break;
                        }
                        out.a("count").a(f.count);
                        out.e();
                    }
                    out.c();
                }
                out.e();
            }

            @Override
            public final MetadataFacet read(KC_a in) throws IOException {
                DeviceConfigCache dcc = new DeviceConfigCache();
                // Stays null, and null is returned, unless the parsed input has a "type" key
                // naming a known MetadataType.
                MetadataFacet facet = null;
                KC_i je = DeviceConfigCache.parseJson(in);
                if (je.i()) {
                    KC_l root = je.l();
                    if (root.a("type")) {
                        MetadataType type = null;
                        try {
                            // An unknown type name ends the read with null instead of throwing.
                            type = MetadataType.valueOf(root.c("type").c());
                        } catch (IllegalArgumentException e) {
                            return null;
                        }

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


                        // size is copied as sent. It is never checked against the number of
                        // entries in "values".
                        if (root.a("size")) {
                            facet.size = root.c("size").f();
                        }
                        if (root.a("key")) {
                            facet.key = root.c("key").c();
                        }
                        // When the key is absent, values stays null, and write then omits it as
                        // well.
                        if (root.a("values")) {
                            KC_g values = root.d("values");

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

                            for (int i = 0; i < values.a(); i++) {
                                KC_i el = values.a(i);
                                KC_l value = el.l();
                                // Entries missing either "value" or "count" are skipped silently,
                                // so the list can be shorter than the JSON array.
                                if (value.a("value") && value.a("count")) {
                                    switch (type) {
                                        case STRING:
                                            facet.values.add(new FacetValue(value.b("value").c(), value.b("count").f()));
                                            break;
                                        case DOUBLE:
                                            facet.values.add(new FacetValue(value.b("value").d(), value.b("count").f()));
                                            break;
                                        case INTEGER:
                                            facet.values.add(new FacetValue(value.b("value").f(), value.b("count").f()));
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

    public static class FacetValue<T> {
        public T value;
        public int count;

        public FacetValue(T value, int count) {
            this.value = value;
            this.count = count;
        }
    }
}

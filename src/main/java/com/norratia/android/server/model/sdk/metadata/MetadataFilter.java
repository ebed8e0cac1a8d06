package com.norratia.android.server.model.sdk.metadata;

import com.a.a.KC_i;
import com.a.a.KC_l;
import com.a.a.KC_r;
import com.a.a.d.KC_a;
import com.a.a.d.KC_c;
import com.norratia.android.device.DeviceConfigCache;

import java.io.IOException;

/**
 * A single key, operator and value condition over metadata. type names the kind of value, and
 * operator defaults to EQ.
 */
public class MetadataFilter<T> {
    public MetadataType type = MetadataType.STRING;
    public MetadataOperator operator = MetadataOperator.EQ;

    public String key;
    public T value;

    public MetadataFilter() {
    }

    public static KC_r<MetadataFilter> newTypeAdapter() {
        return new KC_r<MetadataFilter>() {
            @Override
            public final void write(KC_c out, MetadataFilter value) throws IOException {
                // A null filter or a null type is written as JSON null.
                if (value == null || value.type == null) {
                    out.f();
                    return;
                }
                out.d();
                out.a("type").b(value.type.name());
                // operator must be non-null, because its name is written without a check.
                out.a("operator").b(value.operator.name());
                out.a("key").b(value.key);
                // For DOUBLE and INTEGER, value must hold the number as a String. It is parsed
                // here and written as a JSON number, so "2.5" becomes 2.5.
                switch (value.type) {
                    case STRING:
                        out.a("value").b((String) value.value);
                        break;
                    case DOUBLE:
                        out.a("value").a(Double.parseDouble((String) value.value));
                        break;
                    case INTEGER:
                        out.a("value").a(Integer.parseInt((String) value.value));
                        break;
                }

                out.e();
            }

            @Override
            public final MetadataFilter read(KC_a in) throws IOException {
                DeviceConfigCache dcc = new DeviceConfigCache();
                MetadataFilter filter = null;
                KC_i je = DeviceConfigCache.parseJson(in);
                if (je.i()) {
                    KC_l root = je.l();
                    if (root.a("type")) {
                        MetadataType type = null;
                        try {
                            type = MetadataType.valueOf(root.c("type").c());
                        } catch (IllegalArgumentException e) {
                            // An unknown type name ends the read with null instead of throwing.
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

                        filter.type = type;
                        if (root.a("operator")) {
                            // Unlike type, an unknown operator name is not caught, so
                            // IllegalArgumentException propagates out of read.
                            filter.operator = MetadataOperator.valueOf(root.c("operator").c());
                        }
                        if (root.a("key")) {
                            filter.key = root.c("key").c();
                        }
                        // If "value" is absent, value stays null.
                        if (root.a("value")) {
                            switch (type) {
                                case STRING:
                                    filter.value = root.c("value").c();
                                    break;
                                case DOUBLE:
                                    filter.value = root.c("value").d();
                                    break;
                                case INTEGER:
                                    filter.value = root.c("value").f();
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

/*
 * Manages bundled font files in two steps: loadFont copies an asset to disk once, and the typeface
 * lookups then read that disk copy from the SDK directory, caching each Typeface by file name.
 * loadTypeface is the shared path of getTypeface and setDefaultFont, and it is synchronized
 * because the static map is reached from any thread. A font must first be copied into the
 * directory the lookups read. Until then lookups return null, and because misses are not cached
 * they try again on the next call.
 */
package com.norratia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;

import app.util.CommonUtils;
import com.norratia.android.Norratia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The SDK's fonts. They ship as assets (assets/&lt;name&gt;.otf), are copied into the Norratia
 * directory at initialization and are loaded from there.
 */
public final class FontLoader {

    /**
     * Each weight names the asset file it stands for; getTypeface passes that name to the cached
     * lookup.
     */
    public enum FontWeight {
        LIGHT("proximanova_light.otf"),
        REGULAR("proximanova_regular.otf"),
        SEMIBOLD("proximanova_semibold.otf");

        private final String fileName;

        FontWeight(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Loaded typefaces by file name.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private FontLoader() {
    }

    /**
     * Copies the asset baseName.extension into directory unless the file is there already.
     */
    public static void loadFont(Context context, String directory, String baseName, String extension) {
        String fileName = baseName + "." + extension;
        File file = new File(directory, fileName);
        // Only existence is checked, so a file of that name already present is kept even if its
        // contents differ from the asset.
        if (file.exists()) {
            return;
        }
        try {
            InputStream in = context.getAssets().open(fileName);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Stops at end of stream (-1); with a non-empty buffer, read never returns 0
                // before the end.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // A partial copy is removed so the next initialization tries again.
            file.delete();
            Norratia.NorratiaLog.logWarn("Could not copy font " + fileName + ": " + e);
        }
    }

    /**
     * Replaces the static Typeface field of that name (for example "SANS_SERIF") with the given
     * font file, so views without their own typeface use it. Leaves it as it is when the font or
     * the field cannot be had.
     */
    public static void setDefaultFont(String staticTypefaceFieldName, String fontFile) {
        Typeface typeface = loadTypeface(fontFile);
        if (typeface == null) {
            return;
        }
        try {
            // getDeclaredField finds only fields declared in Typeface itself, and set(null, ...)
            // works only because the field is static.
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            Norratia.NorratiaLog.logWarn("Could not set default font " + staticTypefaceFieldName + ": " + e);
        }
    }

    /**
     * The typeface of that weight, or null when its font cannot be loaded.
     */
    public static Typeface getTypeface(FontWeight weight) {
        return loadTypeface(weight.fileName);
    }

    private static synchronized Typeface loadTypeface(String fontFile) {
        Typeface typeface = typefaces.get(fontFile);
        if (typeface == null) {
            File file = new File(CommonUtils.getNorratiaDirectory(), fontFile);
            if (file.exists()) {
                try {
                    // createFromFile can throw a RuntimeException for an unreadable font; the
                    // typeface is put in the map only on success, so a failure is retried on the
                    // next call.
                    typeface = Typeface.createFromFile(file);
                    typefaces.put(fontFile, typeface);
                } catch (RuntimeException e) {
                    Norratia.NorratiaLog.logWarn("Could not load font " + fontFile + ": " + e);
                }
            }
        }
        return typeface;
    }
}

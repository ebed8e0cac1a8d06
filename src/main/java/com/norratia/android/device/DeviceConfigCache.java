/*
 * Loads the device configuration at startup from a JSON cache in the SDK directory, and refreshes
 * that cache from the server on a background thread. The calling thread blocks for up to five
 * seconds only when no cache exists yet, waiting on the thread's countdown. It then reads whatever
 * cache is on disk and, if that parses, hands the built configuration to DeviceConfigurator. When
 * a cache is already present, the new response is saved for later calls, and this call uses the
 * older copy unless the rename has already happened.
 */
package com.norratia.android.device;

import app.util.CommonUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.DeviceConfig;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DeviceConfigCache
{
    public static void loadDeviceConfig()
    {
        // Counted down only after the new cache has been written and renamed into place, which
        // lets a waiting caller go on early.
        final CountDownLatch latch = new CountDownLatch(1);
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    // A null model leaves the cache untouched and the latch uncounted, so a
                    // first-run caller waits the full five seconds and then finds no cache.
                    DeviceInfoBuilderModel model = DeviceConfig.fetch();
                    if (model != null)
                    {
                        // Written beside the cache and then renamed over it, so a reader never
                        // sees a partly written file.
                        File tmpFile = new File(CommonUtils.getSdkDirectory() + "/.configv2.tmp");
                        FileWriter writer = new FileWriter(tmpFile);
                        try
                        {
                            writer.write(new Gson().toJson(model));
                        }
                        finally
                        {
                            writer.close();
                        }
                        tmpFile.renameTo(new File(CommonUtils.getSdkDirectory() + "/.configv2"));
                        Norratia.NorratiaLog.logInfo("Successfully cached device configuration response.");
                        latch.countDown();
                    }
                }
                catch (Exception e)
                {
                    // A failure while fetching or writing is only printed, and with the latch
                    // still uncounted the caller goes on after its timeout.
                    e.printStackTrace();
                }
            }
        }).start();
        Norratia.NorratiaLog.logInfo("Attempting to get cached device configuration...");
        // Only wait for the download when there is no cached copy yet
        if (!hasCachedConfig())
        {
            try
            {
                // The result of the timed wait is ignored, since reading the cache afterwards
                // decides whether a configuration is available.
                latch.await(5000L, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Reads the file rather than taking the thread's model, so one path handles both the fresh
        // response and an older cached one.
        DeviceInfoBuilderModel model = readCachedConfig();
        if (model != null)
        {
            DeviceConfig config = model.build();
            Norratia.NorratiaLog.logInfo("Device configured!");
            DeviceConfigurator.applyConfig(config);
        }
        else
        {
            Norratia.NorratiaLog.logInfo("Unable to get cached device configuration. Falling back to configuration list.");
        }
    }

    public static boolean hasCachedConfig()
    {
        // Checks only that the file exists, not that its contents parse.
        return new File(CommonUtils.getSdkDirectory() + "/.configv2").exists();
    }

    public static DeviceInfoBuilderModel readCachedConfig()
    {
        DeviceInfoBuilderModel model = null;
        try
        {
            if (hasCachedConfig())
            {
                BufferedReader reader = new BufferedReader(new FileReader(CommonUtils.getSdkDirectory() + "/.configv2"));
                StringBuilder json = new StringBuilder();
                String line;
                try
                {
                    while ((line = reader.readLine()) != null)
                    {
                        // Lines are joined with no separator, which JSON does not need because its
                        // line breaks can only fall between tokens.
                        json.append(line);
                    }
                }
                finally
                {
                    reader.close();
                }
                model = new Gson().fromJson(json.toString(), DeviceInfoBuilderModel.class);
            }
        }
        catch (Exception e)
        {
            // A read or parse error is printed and leaves the result null, which loadDeviceConfig
            // treats as having no cache.
            e.printStackTrace();
        }
        return model;
    }

    // Parses the reader leniently, restoring its previous leniency afterwards
    public static com.google.gson.JsonElement parseJson( com.google.gson.stream.JsonReader reader ) throws com.google.gson.JsonIOException, JsonSyntaxException {
        boolean isLenient = reader.isLenient();
        reader.setLenient(true);
        try {
            return Streams.parse(reader);
        } catch( StackOverflowError e ) {
            // Deep nesting or a huge input surfaces as a JsonParseException naming the reader, not as an Error.
            throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
        } catch( OutOfMemoryError e ) {
            throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
        } finally {
            // Restored in finally so the caller's reader keeps its own leniency even when parsing
            // throws.
            reader.setLenient(isLenient);
        }
    }

}

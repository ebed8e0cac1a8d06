/*
 * Checks how DeviceInfoBuilderModel.build derives strides and chroma and planar offsets from the
 * encoder dimensions and a codec padding rule. Rules 1, 2 and 4 each act alone, on vertical
 * padding, total-size padding and horizontal padding respectively. Rule 7 combines all three and
 * overwrites strides set earlier. Odd dimensions, or a rule without dimensions, log a warning that
 * the tests find in the captured log; without a rule, values that were set are kept and unset ones
 * stay 0.
 */
package com.norratia.android.server.model.sdk;

import static org.junit.Assert.*;

import com.norratia.android.Norratia;
import com.norratia.android.server.fetch.DeviceConfig;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoBuilderModelTest {

    /** Portrait then landscape: strides Y, UV, U, V, chroma offset, planar offset. */
    private static int[] figures(DeviceConfig c) {
        // The order fixed here is the order of every expected array in these tests.
        return new int[] {c.strideYPortrait, c.strideUVPortrait, c.strideUPortrait, c.strideVPortrait,
                c.chromaOffsetPortrait, c.planarOffsetPortrait, c.strideYLandscape, c.strideUVLandscape,
                c.strideULandscape, c.strideVLandscape, c.chromaOffsetLandscape, c.planarOffsetLandscape};
    }

    /**
     * Matches by substring among the entries logged under the SDK's tag only.
     */
    private static boolean warned(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Norratia")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With 1080 rounded up to 1088 (a multiple of 16), the portrait chroma offset is 1920 × (1088
     * − 1080) = 15360 and the planar offset is 960 × (544 − 540) = 3840. The strides set to 1
     * beforehand do not survive.
     */
    @Test
    public void buildPadsFullHdWithAllRules() {
        DeviceConfig c = new DeviceInfoBuilderModel().setEncoderDimensions(new DimensionsModel(1920, 1080))
                .setStrideYPortrait(1).setChromaOffsetLandscape(1)         // overwritten by the rule
                .setCodecPaddingRule(7).build();

        // The figures the comments give for 1920x1080 with rule 7.
        assertArrayEquals(new int[] {1088, 1088, 544, 544, 15360, 3840, 1920, 1920, 960, 960, 15360, 3840}, figures(c));
    }

    /**
     * Rule 1: portrait chroma offset (864 − 854) × 480 = 4800, and planar offset (432 − 427) × 240
     * = 1200. Rule 2: 411648 − 409920 = 1728, that is 201 × 2048 minus the frame. Rule 4 mirrors
     * rule 1 in landscape. One model is reused with only the rule changed, and no figure carries
     * over between builds.
     */
    @Test
    public void eachRuleAloneOn854x480() {
        // 480 is a multiple of 16, 854 is not; 854 x 480 = 409920 is not a multiple of 2048.
        DeviceInfoBuilderModel model = new DeviceInfoBuilderModel().setEncoderDimensions(new DimensionsModel(854, 480));
        // Vertical: the 854 rows become 864 in portrait only.
        assertArrayEquals(new int[] {480, 480, 240, 240, 4800, 1200, 854, 854, 427, 427, 0, 0},
                figures(model.setCodecPaddingRule(1).build()));
        // Total size: 409920 rounds up to 411648 in both orientations.
        assertArrayEquals(new int[] {480, 480, 240, 240, 1728, 0, 854, 854, 427, 427, 1728, 0},
                figures(model.setCodecPaddingRule(2).build()));
        // Horizontal: the 854 stride becomes 864 in landscape only.
        assertArrayEquals(new int[] {480, 480, 240, 240, 0, 0, 864, 864, 432, 432, 4800, 1200},
                figures(model.setCodecPaddingRule(4).build()));
    }

    @Test
    public void oddOrMissingDimensionsWarnAndNoRuleKeepsWhatWasSet() {
        // Logging is turned on before the builds whose warnings are checked.
        Norratia.setLoggingEnabled(true);
        DeviceConfig odd = new DeviceInfoBuilderModel().setEncoderDimensions(new DimensionsModel(853, 481))
                .setCodecPaddingRule(7).build();
        assertTrue(warned("Video dimensions should be even! Current dimensions: 853x481"));
        // The expected chroma offset is 853 and 481 rounded up to 864 and 496, then 864 × 496 =
        // 428544 rounded up to 210 × 2048 = 430080, minus the real frame.
        assertEquals(Arrays.asList(496, 248, 430080 - 853 * 481, 432 * 496 / 2 - 426 * 481 / 2),  // 853 / 2 is 426
                Arrays.asList(odd.strideYPortrait, odd.strideUPortrait, odd.chromaOffsetPortrait, odd.planarOffsetLandscape));

        // A rule with no dimensions only warns, so the stride set by hand comes out unchanged.
        assertEquals(720, new DeviceInfoBuilderModel().setCodecPaddingRule(7).setStrideYPortrait(720).build().strideYPortrait);
        assertTrue(warned("You must include dimensions when using a codec padding rule!"));

        // Without a rule, only the stride that was set has a value, other strides stay 0 and there
        // are no renderer infos.
        DeviceConfig plain = new DeviceInfoBuilderModel().setEncoderDimensions(new DimensionsModel(854, 480))
                .setStrideULandscape(7).build();
        assertEquals(Arrays.asList(7, 0, 0), Arrays.asList(plain.strideULandscape, plain.strideYPortrait,
                plain.rendererInfos.length));
    }
}

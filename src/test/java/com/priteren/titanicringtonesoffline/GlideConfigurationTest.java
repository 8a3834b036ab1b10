/*
 * Checks that Glide's ManifestParser finds exactly one GlideModule in the app's manifest and that
 * it is GlideConfiguration. It also checks that the module's applyOptions asks for ARGB_8888
 * decoding, using a GlideBuilder subclass that captures the requested format instead of building
 * anything.
 */
package com.priteren.titanicringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void manifestModuleSetsDecodeFormat() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // A one-element array lets the anonymous subclass store the value, since locals it
        // captures must be effectively final.
        DecodeFormat[] format = new DecodeFormat[1];
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(),
                new GlideBuilder(RuntimeEnvironment.getApplication()) {
                    @Override
                    public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                        format[0] = decodeFormat;
                        // Returns the builder so chained calls inside applyOptions keep working.
                        return this;
                    }
                });
        // A null here would mean setDecodeFormat was never called.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}

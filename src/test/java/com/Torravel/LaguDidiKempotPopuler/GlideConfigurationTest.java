/*
 * Checks that the Glide instance the app builds decodes as PREFER_ARGB_8888 rather than Glide's
 * default, which shows that the module listed in the manifest was applied.
 */
package com.Torravel.LaguDidiKempotPopuler;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheModuleRegisteredInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide 3.7.0 keeps its decode format behind a package-private getter; its default is PREFER_RGB_565
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // Needed because the getter is package-private and this test sits in another package.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}

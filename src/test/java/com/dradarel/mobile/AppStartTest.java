/*
 * Checks that launching MainActivity through Robolectric brings up MainApplication with both card
 * reader modules registered. It also checks that the manifest's launch intent and the activity's
 * main component name point at this app.
 */
package com.dradarel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromManifestWithBothModulesRegistered() throws InterruptedException {
        ReactApplicationContext js = AppHost.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // The order follows CardReaderPackage, which adds IDTCardReader before MTCardReader.
        assertEquals(Arrays.asList("IDTCardReader", "MTCardReader"), js.getNativeModuleNames());
        assertTrue(js.getNativeModule("IDTCardReader") instanceof IDTCardReader);
        assertTrue(js.getNativeModule("MTCardReader") instanceof MTCardReader);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dradarel.mobile").getComponent().getClassName());
        assertEquals("DradaRel", Robolectric.buildActivity(MainActivity.class).get().getMainComponentName());
    }
}

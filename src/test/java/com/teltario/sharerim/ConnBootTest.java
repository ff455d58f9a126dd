/*
 * Checks the Application that Robolectric creates from the manifest: its default crash handler,
 * its selection list and its default transfer mode. It then checks that a mode saved by one
 * instance is the mode a fresh GlobalVariable reads on onCreate. A second test checks that a
 * policy marker file written to public storage does not switch on policy management.
 */
package com.teltario.sharerim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Application the manifest names boots: crash handler, saved transfer mode, selection list.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnBootTest {
    @Test
    public void applicationBootsFromTheManifest() {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertNotNull(app.selectedItems);
        assertEquals(GlobalVariable.defaultMode, app.getMode());

        // the mode a share saved is the mode of the next start
        app.setMode(GlobalVariable.altMode);
        GlobalVariable next = new GlobalVariable();
        // attachBaseContext is protected, so reflection hands the new instance the first one's
        // base context; onCreate then reads the same stored mode.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        assertEquals(GlobalVariable.altMode, next.getMode());
        // Clears the default handler the boot installed so it does not carry into later tests in
        // the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void policyMarkerAnotherAppWroteDoesNotActivatePolicyManagement() throws Exception {
        java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory("Intel");
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertTrue(new java.io.File(dir, "com.intel.ccf.policy").createNewFile());
        assertFalse(com.intel.stc.utility.TrustManagement.getIsPolicyManagementActive());
    }
}

package com.valladex.keptaaenergy;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the version page decides between the start screen and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private static final String PAGE = "http://www.energyapp.example/appws/version/app_version.html";

    @Before
    public void startServer() throws Exception {
        Sites.start();
    }

    @After
    public void restorePage() throws Exception {
        Sites.request("PUT", PAGE, "");
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void assertStartScreenOpensOnce() throws Exception {
        final SplashActivity splash = launch();
        Sites.await(() -> splash.isFinishing());
        Sites.await(() -> true);
        assertEquals(AppStartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void currentVersionOpensStartScreenOnce() throws Exception {
        assertStartScreenOpensOnce();
    }

    @Test
    public void unreadableVersionPageOpensStartScreenOnce() throws Exception {
        Sites.request("PUT", PAGE, "<html><body><table><tr><td>maintenance</td></tr></table></body></html>");
        assertStartScreenOpensOnce();
        Sites.request("PUT", PAGE, "<html><body><table><tr><td>Latest version</td><td>maintenance</td></tr></table></body></html>");
        assertStartScreenOpensOnce();
    }

    @Test
    public void newerVersionPromptsUpdateThatOpensStore() throws Exception {
        Sites.request("PUT", PAGE, "<html><body><table><tr><td>Latest version</td><td>5</td></tr></table></body></html>");
        final SplashActivity splash = launch();
        Sites.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New Version Available",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sites.await(() -> true);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.valladex.keptaaenergy", store.getDataString());
    }
}

/*
 * Checks that ImagePickerEntry and VideoPickerEntry start a gallery picker for a result and pass
 * what it returns to SendActivity. Each test installs a gallery package, reads the
 * started-for-result intent, answers it through receiveResult, and checks the next intent. That
 * intent must carry the picked Uris as EXTRA_STREAM to SendActivity, and the entry must finish.
 * The pick action differs: a multi-select action in one test, ACTION_GET_CONTENT with an ePhoto
 * package at versionCode 5500000 in the other.
 */
package com.teltario.sharerim.Pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickEntryTest {

    @Test
    public void galleryResultIsHandedToSendActivity() {
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.teltario.gallery";
        // With this package installed the entry's pick intent uses the multi-select action checked
        // below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gallery);

        Activity entry = Robolectric.buildActivity(ImagePickerEntry.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals("ASUS_MULTI_SELECT_PICKER", pick.intent.getAction());

        // The multi-select result is a list of Uri strings under "multi-select-picker"; they must
        // reach EXTRA_STREAM as parsed Uris in the same order.
        ArrayList<String> picked = new ArrayList<>(List.of(
                "content://media/external/images/media/5", "content://media/external/images/media/9"));
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("multi-select-picker", picked));

        Intent send = shadowOf(entry).getNextStartedActivity();
        assertEquals("sharerim.action.send.gallery", send.getAction());
        assertEquals("com.teltario.sharerim.Send.SendActivity", send.getComponent().getClassName());
        assertEquals(List.of(Uri.parse(picked.get(0)), Uri.parse(picked.get(1))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void olderEPhotoSingleVideoIsHandedToSendActivity() {
        PackageInfo ephoto = new PackageInfo();
        ephoto.packageName = "com.teltario.ephoto";
        // With this versionCode the entry starts plain ACTION_GET_CONTENT, as the next assertion
        // checks.
        ephoto.versionCode = 5500000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ephoto);

        Activity entry = Robolectric.buildActivity(VideoPickerEntry.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // the plain picker answers with one Uri and no "multi-select-picker" list
        Uri video = Uri.parse("content://media/external/video/media/3");
        shadowOf(entry).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));

        Intent send = shadowOf(entry).getNextStartedActivity();
        assertEquals("sharerim.action.send.gallery", send.getAction());
        // The single data Uri becomes a one-element stream list.
        assertEquals(List.of(video), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(entry.isFinishing());
    }
}

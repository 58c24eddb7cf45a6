/*
 * Exercises LuaHelper.share across its numbered share types: the Facebook photo card and link
 * share, text shares, the email and SMS chooser, and the clipboard copy. Each test's assertions
 * show what a type must start. The email and SMS paths write the invite card to
 * AppConst.STORAGE_PATH on a worker thread and hand it out through the app's FileProvider. For
 * that reason those tests poll for the chooser with awaitStartedActivity, and FileProvider's
 * static cache is cleared before every test. In the card test, Canvas and ShareDialog are mocked
 * by construction to see which text is drawn and which content is offered.
 */
package vip.luckfun.fortune;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.facebook.FacebookActivity;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedConstruction;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The invite card is measured and drawn by Android's real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {

    /** Each test is a new process: FileProvider forgets the roots of an earlier one. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The reflection relies on the support library's private static field name sCache.
        // Clearing the whole map is enough because FileProvider rebuilds an entry on its next
        // lookup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void facebookCardIsDrawnWithTheUppercasedCodeAndOfferedAsAPhoto() {
        launch();
        try (MockedConstruction<Canvas> canvas = mockConstruction(Canvas.class);
             MockedConstruction<ShareDialog> dialog = mockConstruction(ShareDialog.class)) {
            // The two calls construct two canvases and two dialogs, in order. Index 0 must draw
            // the code uppercased, and index 1 shows that a null code draws "GET ERROR". The
            // canShow check on the second dialog compares by identity: the offered photo must be
            // the very bitmap the activity returns from getShareImg.
            LuaHelper.share(1, "abc123");
            LuaHelper.share(1, null);
            idle();
            verify(canvas.constructed().get(0)).drawText(eq("ABC123"), anyFloat(), anyFloat(), any(Paint.class));
            verify(canvas.constructed().get(1)).drawText(eq("GET ERROR"), anyFloat(), anyFloat(), any(Paint.class));
            verify(dialog.constructed().get(1)).canShow(ArgumentMatchers.<ShareContent>argThat(content ->
                    ((SharePhotoContent) content).getPhotos().get(0).getBitmap() == activity.getShareImg()));
        }
        // without the Facebook app the photo can't be shared: nothing opens, nothing breaks
        LuaHelper.share(1, "abc123");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookLinkShareOpensWithTheCodeAndLink() {
        launch();
        // "#split#" separates the code from the link. The quote carries the code and the link goes
        // into the feed's link parameter; without the separator no link is set.
        Bundle params = facebookFeed("abc123#split#https://app.example/invite");
        assertTrue(params.getString("quote").contains("Invitation code: 'abc123'"));
        assertEquals("https://app.example/invite", params.getString("link"));

        assertNull(facebookFeed("abc123").getString("link"));
    }

    @Test
    public void textSharesGoToTwitterAndMessenger() {
        launch();
        // Types 3 and 4 send text to the Twitter and Messenger packages, and type 8 sends the code
        // and link on two lines to Messenger. assertTextShare checks only the end of EXTRA_TEXT,
        // so any lead-in text before the code is allowed.
        LuaHelper.share(3, "abc123");
        assertTextShare("com.twitter.android", "Invitation code: 'abc123'");
        LuaHelper.share(4, "abc123");
        assertTextShare("com.facebook.orca", "Invitation code: 'abc123'");
        LuaHelper.share(8, "abc123#split#https://app.example/invite");
        assertTextShare("com.facebook.orca", "Invitation code: 'abc123'\nhttps://app.example/invite");

        // With activity checking on and neither app installed, type 3 must start nothing and must
        // not throw.
        shadowOf(app).checkActivities(true);
        LuaHelper.share(3, "abc123");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emailAsksForStorageThenSharesTheCardThroughTheFileProvider() throws Exception {
        launch();
        // Without storage permission, type 5 only requests write then read access. The started
        // queue is cleared so that awaitStartedActivity can only find what starts after the grant.
        LuaHelper.share(5, "abc123");
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // The result is delivered by hand with the same request code, because Robolectric does not
        // answer the permission request itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent chooser = awaitStartedActivity();

        // The card is named share_img_ plus the code plus .jpg; a non-zero length shows the drawn
        // card was written.
        File card = new File(AppConst.STORAGE_PATH, "share_img_abc123.jpg");
        assertTrue(card.length() > 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Good Luck App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Invitation code: 'abc123'"));
        // Read access is granted on the inner send intent. Querying the content URI must return
        // the same display name and size as the file on disk, which shows the URI maps back to the
        // card.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("vip.luckfun.fortune.provider", uri.getAuthority());
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals(card.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(card.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void smsReusesAnExistingCard() throws Exception {
        launch();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // A card already at the expected path must be reused by type 6 and not redrawn: its bytes
        // still equal the text written here. In this path the read flag is checked on the chooser
        // itself.
        File card = new File(AppConst.STORAGE_PATH, "share_img_xyz.jpg");
        try (FileOutputStream out = new FileOutputStream(card)) {
            out.write("earlier card".getBytes(StandardCharsets.UTF_8));
        }
        LuaHelper.share(6, "xyz");
        Intent chooser = awaitStartedActivity();

        assertEquals("earlier card", new String(Files.readAllBytes(card.toPath()), StandardCharsets.UTF_8));
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void copyPutsTheCodeOnTheClipboardAndOtherTypesDoNothing() {
        launch();
        // The copy happens without idle(), so it is synchronous. Type 9 must start nothing. After
        // the activity is destroyed, a copy call must change nothing and not throw, so the
        // clipboard still holds the first code.
        LuaHelper.share(7, "abc123");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        LuaHelper.share(9, "abc123");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.destroy();
        LuaHelper.share(7, "other");
        assertEquals("abc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Type 2 must start FacebookActivity. The share parameters are read from the Facebook SDK's
     * protocol bundle, METHOD_ARGS then "params".
     */
    private Bundle facebookFeed(String param) {
        LuaHelper.share(2, param);
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
    }

    private void assertTextShare(String pkg, String text) {
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(pkg, intent.getPackage());
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith(text));
    }

    /** The card is written on a worker thread; the chooser then opens on the main thread. */
    private Intent awaitStartedActivity() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, so roughly five seconds, running main-looper work on
        // each pass. Any started activity that is not a chooser fails the test at once.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                return started;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no chooser opened");
    }
}

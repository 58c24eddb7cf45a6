/*
 * Shares an invite code through several channels: a photo or link post through the Facebook SDK
 * share dialog, plain-text ACTION_SEND intents bound to fixed app packages, email and SMS intents
 * that attach a rendered JPEG card, and the clipboard. generateInviteImg draws the code onto a
 * drawable resource and stores the bitmap on the activity through setShareImg, after recycling the
 * bitmap the activity held before, so each render invalidates the previous card. The email and sms
 * paths first need storage permission. They then write the card once per code under
 * AppConst.STORAGE_PATH on a worker thread and post the chooser back to the UI thread. The PlanB
 * variants expect the code and a link joined by "#split#".
 */
package vip.luckfun.fortune.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextPaint;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import vip.luckfun.fortune.AppActivity;
import vip.luckfun.fortune.AppConst;
import vip.luckfun.fortune.R;
import vip.luckfun.fortune.interfaces.Callback;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public class ShareUtil {

    /**
     * Used only by the storage-path log line in email.
     */
    private static final String TAG = "ShareUtil";

    private ShareUtil() {
    }

    /**
     * Posts the rendered invite card as a photo. A null code is drawn as the text "GET ERROR". Any
     * other code is upper-cased with Locale.ROOT, so the result does not depend on the device
     * locale (for example, a Turkish locale would turn "i" into a dotted capital).
     */
    public static void facebook(final AppActivity activity, CallbackManager manager, int requestCode, String inviteCode) {
        if (null == inviteCode) {
            inviteCode = "GET ERROR";
        } else {
            inviteCode = inviteCode.toUpperCase(Locale.ROOT);
        }
        // This bitmap also becomes the activity's share image, so the next generateInviteImg call
        // recycles it even if this dialog is still pending.
        final Bitmap bitmap = generateInviteImg(activity, inviteCode);
        SharePhoto photo = new SharePhoto.Builder()
                .setCaption("https://go.onelink.me/app/53c422b3")
                .setBitmap(bitmap)
                .build();
        // use ShareContent
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // Every outcome recycles the card. Otherwise the card lives until the next render replaces
        // it on the activity.
        shareDialog.registerCallback(manager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                //分享后调用
                bitmap.recycle();
            }

            @Override
            public void onCancel() {
                bitmap.recycle();
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
                bitmap.recycle();
            }
        }, requestCode);
        // When the dialog cannot show photo content, the method returns silently and no callback
        // fires.
        if (shareDialog.canShow(content)) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Shares a link post instead of a photo. inviteCode is split on "#split#": "AB12#split#L"
     * gives code "AB12" and link "L". A null input, or input with no separator, leaves the link
     * empty, and any segments after the second are ignored.
     */
    public static void facebookPlanB(Activity activity, CallbackManager manager, int requestCode, String inviteCode) {
        String code = "";
        String link = "";
        if (null != inviteCode) {
            // String.split drops trailing empty strings, so "AB12#split#" gives a one-element
            // array and an empty link.
            String[] split = inviteCode.split("#split#");
            if (split.length > 0) {
                code = split[0];
            }
            if (split.length > 1) {
                link = split[1];
            }
        }
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setQuote(String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'", code))
                .setContentUrl(Uri.parse(link))
                .build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // Only errors are printed; success and cancel have no effect.
        shareDialog.registerCallback(manager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        }, requestCode);


        if (shareDialog.canShow(content)) {
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    /**
     * Sends the code as plain text to the one package set below. Because setPackage skips the
     * chooser, a missing app throws ActivityNotFoundException, which is only printed, so the user
     * sees nothing. The code is not upper-cased, and a null code is formatted as 'null'.
     */
    public static void messenger(Activity activity, String inviteCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'", inviteCode));
        intent.setType("text/plain");
        intent.setPackage("com.facebook.orca");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Messenger is not installed
            e.printStackTrace();
        }
    }

    /**
     * Uses the same "#split#" rule as facebookPlanB and puts the link on its own line after the
     * quoted code. Input without a link therefore ends the text with a newline.
     */
    public static void messengerPlanB(Activity activity, String inviteCode) {
        String code = "";
        String link = "";
        if (null != inviteCode) {
            String[] split = inviteCode.split("#split#");
            if (split.length > 0) {
                code = split[0];
            }
            if (split.length > 1) {
                link = split[1];
            }
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'\n%s", code, link));
        intent.setType("text/plain");
        intent.setPackage("com.facebook.orca");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Messenger is not installed
            e.printStackTrace();
        }
    }

    /**
     * A text share bound to the Twitter app, like messenger(); nothing shows when it is missing.
     */
    public static void twitter(Activity activity, String inviteCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // A null code appears as 'null' in the text, because String.format prints null that way.
        intent.putExtra(Intent.EXTRA_TEXT, String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'", inviteCode));
        intent.setType("text/plain");
        intent.setPackage("com.twitter.android");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //Twitter is not installed
            e.printStackTrace();
        }
    }

    /**
     * Attaches the card file to an ACTION_SEND chooser, with the code and a fixed link in the
     * body.
     */
    public static void email(final AppActivity activity, final String inviteCode) {
        // When permission is not yet granted, the method stores a callback that calls email again
        // with the same arguments, so the share restarts when the activity invokes it.
        if (activity.requestStoragePermission()) {
            new Thread(new Runnable() {
                public void run() {
                    LogUtil.d(TAG, AppConst.STORAGE_PATH);
                    // Without a storage path, the share is dropped silently and no chooser
                    // appears.
                    if (null == AppConst.STORAGE_PATH) {
                        return;
                    }
                    // There is one file per code, for example prefix + "AB12" + ".jpg". While that
                    // file exists it is reused without rendering again.
                    String picName = AppConst.SHARE_FILE_NAME_PREFIX + inviteCode + ".jpg";
                    final File file = new File(AppConst.STORAGE_PATH, picName);
                    // The lock keeps another share from recycling src while it is written.
                    synchronized (ShareUtil.class) {
                        // A false return from createNewFile skips writing and leaves fos null, so
                        // the finally block has nothing to close.
                        if (!file.exists()) {
                            Bitmap src = generateInviteImg(activity, inviteCode);
                            FileOutputStream fos = null;
                            try {
                                //如果文件不存在的话
                                if (file.createNewFile()) {
                                    //以指定文件创建 FileOutputStream
                                    fos = new FileOutputStream(file);
                                    //将位图写入文件
                                    if (!src.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                        // Turning a failed compress into an IOException sends it
                                        // to the same delete as a write error.
                                        throw new IOException("compress failed");
                                    }
                                    fos.flush();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // a broken image would be reused by every later share of this code
                                file.delete();
                            } finally {
                                // Closing is guarded on its own, so the stream is released on
                                // every path and a close failure only prints.
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    //让分享显示在主线程
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent emailIntent = new Intent();
                            emailIntent.setAction(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Good Luck App");
                            // The image type combined with EXTRA_STREAM makes chooser targets
                            // receive the card file, and the text rides along.
                            emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'\nhttps://go.onelink.me/app/fd85ebc", inviteCode));
                            emailIntent.setType("image/*");
                            Uri uri;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                            } else {
                                uri = Uri.parse("file://" + file.getAbsolutePath());
                            }
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // Here the read grant goes on the inner intent; sms sets it on the
                            // chooser instead.
                            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // 调用系统的邮件系统
                            Intent chooser = Intent.createChooser(emailIntent, "Good Luck App");
                            // If no app handles the chooser, the exception is only printed.
                            try {
                                activity.startActivity(chooser);
                            } catch (android.content.ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else {
            activity.setStorageCallback(new Callback<Void>() {
                @Override
                public void callback(Void unused) {
                    email(activity, inviteCode);
                }
            });
        }
    }

    /**
     * Follows the same flow as email: a permission retry, a cached card file written under the
     * class lock, and a chooser posted to the UI thread. Only the link in the text differs.
     */
    public static void sms(final AppActivity activity, final String inviteCode) {
        if (activity.requestStoragePermission()) {
            new Thread(new Runnable() {
                public void run() {
                    // Without a storage path, the method returns before any rendering or UI work.
                    if (null == AppConst.STORAGE_PATH) {
                        return;
                    }
                    String picName = AppConst.SHARE_FILE_NAME_PREFIX + inviteCode + ".jpg";
                    final File file = new File(AppConst.STORAGE_PATH, picName);
                    // The lock keeps another share from recycling src while it is written.
                    synchronized (ShareUtil.class) {
                        // The existence check runs inside the lock, so two threads sharing the
                        // same code do not both render and write the file.
                        if (!file.exists()) {
                            Bitmap src = generateInviteImg(activity, inviteCode);
                            FileOutputStream fos = null;
                            try {
                                //如果文件不存在的话
                                if (file.createNewFile()) {
                                    //以指定文件创建 FileOutputStream
                                    fos = new FileOutputStream(file);
                                    //将位图写入文件
                                    if (!src.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                        throw new IOException("compress failed");
                                    }
                                    fos.flush();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // a broken image would be reused by every later share of this code
                                file.delete();
                            } finally {
                                try {
                                    if (fos != null) {
                                        fos.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    //让分享显示在主线程
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent smsIntent = new Intent();
                            smsIntent.setAction(Intent.ACTION_SEND);
                            smsIntent.putExtra(Intent.EXTRA_SUBJECT, "Good Luck App");
                            smsIntent.putExtra(Intent.EXTRA_TEXT, String.format("Free games, Real money. Use my code to get rewards. \nInvitation code: '%s'\nhttps://go.onelink.me/app/a72dbd82", inviteCode));
                            smsIntent.setType("image/*");
                            Uri uri;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                // Uses the same API 24 switch between a FileProvider content URI
                                // and a plain file URI as email.
                                uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
                            } else {
                                uri = Uri.parse("file://" + file.getAbsolutePath());
                            }
                            smsIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            // 调用系统的信息系统
                            Intent chooser = Intent.createChooser(smsIntent, "Good Luck App");
                            // The read grant is placed on the chooser intent here.
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                activity.startActivity(chooser);
                            } catch (android.content.ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Until permission is granted, the stored callback re-enters sms with the same
            // activity and code.
            activity.setStorageCallback(new Callback<Void>() {
                @Override
                public void callback(Void unused) {
                    sms(activity, inviteCode);
                }
            });
        }

    }

    /**
     * If the clipboard service is unavailable, nothing is copied and no error is reported.
     */
    public static void copy(Activity activity, String code) {
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The code serves as both the clip label and its text.
        ClipData mClipData = ClipData.newPlainText(code, code);
        if (null != cmb) {
            cmb.setPrimaryClip(mClipData);
        }
    }

    /**
     * Renders the code onto the invitation card resource. The method is synchronized on the class,
     * the same monitor the email and sms threads hold. As a result, recycling the activity's
     * previous card and drawing the new one never interleave with another render or file write.
     */
    private static synchronized Bitmap generateInviteImg(AppActivity activity, String inviteCode) {
        Bitmap shareBmp = activity.getShareImg();
        if (shareBmp != null && !shareBmp.isRecycled()) {
            shareBmp.recycle();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4. inMutable is required because a Canvas
        // cannot draw into an immutable bitmap.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inMutable = true;
        // Equal source and target densities disable scaling, so the bitmap keeps the resource's
        // own pixel size and the fixed drawing coordinates below apply on every screen.
        opts.inDensity = 240;
        opts.inTargetDensity = 240;
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.facebook_invitationcard, opts);
        Canvas canvas = new Canvas(bitmap);
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xfff75038);
        textPaint.setFakeBoldText(true);
        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
        if (null != tf) {
            textPaint.setTypeface(tf);
        }
        // The size starts at 36 and only grows. A code already 440px or wider at size 36 is drawn
        // at 36, not shrunk. If size 36 measures 300px, the loop stops at the first size whose
        // width reaches 440, around 53.
        int textSize = 36;
        textPaint.setTextSize(textSize);
        float len = textPaint.measureText(inviteCode);
        // grow the text until it is at least 440px wide; empty text never grows
        while (len > 0 && len < 440) {
            textSize++;
            textPaint.setTextSize(textSize);
            len = textPaint.measureText(inviteCode);
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // v is half the full line height (bottom minus top). It is combined with descent to set
        // the baseline.
        float v = (bottom - top) / 2;

        canvas.save();
        // Rotates 5 degrees counter-clockwise around the canvas origin. save and restore limit the
        // rotation to this one drawText.
        canvas.rotate(-5);
        // x = 372 - len/2 centres the text on x = 372 before rotation; for len 440, x is 152.
        canvas.drawText(inviteCode, 272 - len / 2f + 100, 140 + v - fontMetrics.descent + 80, textPaint);
        canvas.restore();
        // The previous card was recycled above, so the activity now holds this bitmap until the
        // next render recycles it.
        activity.setShareImg(bitmap);
        return bitmap;
    }

}

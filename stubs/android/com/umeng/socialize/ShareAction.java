/*
 * Shares only a bitmap: it saves the bitmap to MediaStore and sends ACTION_SEND to the target
 * app's package through UMShareAPI, routing each failed check to onError; the Umeng SDK shares
 * through each platform's own SDK and also takes text and web links.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for Umeng share's ShareAction: shares an image to QQ or WeChat by handing it to that
 * app (ACTION_SEND). When the target has no app id configured, the app is not installed (as on
 * this build's machines) or the image cannot be handed over, share() says so through
 * UMShareListener.onError.
 */
public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMImage image;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            if (platform == null || image == null || image.getBitmap() == null) {
                throw new IllegalStateException("nothing to share: a platform and an image are needed");
            }
            if (PlatformConfig.getAppId(platform) == null) {
                throw new IllegalStateException(platform + " has no app id configured");
            }
            try {
                activity.getPackageManager().getPackageInfo(platform.getAppPackage(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(platform + " app (" + platform.getAppPackage() + ") is not installed", e);
            }
            String stored = MediaStore.Images.Media.insertImage(activity.getContentResolver(), image.getBitmap(), "share", null);
            if (stored == null) {
                throw new IllegalStateException("the image could not be stored for sharing");
            }
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setPackage(platform.getAppPackage())
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(stored));
            UMShareAPI.get(activity).startShare(activity, intent, platform, listener);
        } catch (RuntimeException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }
}

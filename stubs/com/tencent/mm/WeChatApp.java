package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), a host program that can't run here.
 * It makes the app look installed to the real open SDK, reads back the requests that the SDK
 * starts it with, and answers them as WeChat does: by starting the caller's
 * &lt;package&gt;.wxapi.WXEntryActivity with a response built by the SDK's own MMessageActV2.
 */
public final class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";

    private WeChatApp() {
    }

    /**
     * Installs com.tencent.mm signed with the certificate that the SDK checks, reporting
     * openSdkVersion in its com.tencent.mm.BuildInfo.OPEN_SDK_VERSION meta-data.
     */
    public static void install(Context context, int openSdkVersion) throws ReflectiveOperationException {
        java.lang.reflect.Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The next request that an app sent to WeChat, or null when none is left.
     */
    public static SendMessageToWX.Req nextRequest(Application application) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return new SendMessageToWX.Req(intent.getExtras());
            }
        }
        return null;
    }

    /**
     * Answers req with errCode: starts the caller's WXEntryActivity with a SendMessageToWX.Resp.
     */
    public static void answer(final Context caller, SendMessageToWX.Req req, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = req.transaction;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // a plain startActivity, not the PendingIntent launch, so that the wrapper below receives it
        args.launchMode = 0;
        MMessageActV2.send(new ContextWrapper(caller) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }

            @Override
            @SuppressWarnings("unchecked")
            public void startActivity(Intent intent) {
                intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
                try {
                    Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildActivity(entry, intent).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no WXEntryActivity in " + caller.getPackageName(), e);
                }
            }
        }, args);
    }
}

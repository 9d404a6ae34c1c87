/*
 * Robolectric tests that drive the registration screen the way a user would and check what reaches
 * a local OidcServer, whose log records one line per registration and per session message. Each
 * test that needs the server calls serve before start, so the preference "OauthSDurl" already
 * points at the server's port when the screen opens, and stopServer shuts the server down after
 * the test. register types into both fields, clicks Register and then drains the main looper, so
 * dialogs and posted work are finished before any assertion. scan goes the whole way through
 * BarcodeCaptureActivity and a faked camera result, using QR photos built by qrPhoto.
 */
package com.garvovel.nopassconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garvovel.barcode.BarcodeCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import oidc.OidcServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ScRegisterActivityTest {
    /**
     * Stays null in tests that never call serve, which is why stopServer checks it.
     */
    private OidcServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    private Activity start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails the test if the manifest's launcher entry moves to another activity.
        assertEquals(ScRegisterActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ScRegisterActivity.class, launch).setup().get();
    }

    /** Starts the stand-in server with these pairing codes and points the app at it. */
    private void serve(String... codes) throws Exception {
        // Port 0 lets the OS pick a free port, and server.port() then reads the port actually
        // bound.
        server = new OidcServer(0, codes);
        // commit() writes synchronously, so the URL is stored before start() opens the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("OauthSDurl", "http://127.0.0.1:" + server.port() + "/").commit();
    }

    private static void register(Activity activity, String user, String code) {
        ((TextView) activity.findViewById(R.id.SciRegisterUsername)).setText(user);
        ((TextView) activity.findViewById(R.id.SciRegisterPairingCode)).setText(code);
        activity.findViewById(R.id.btnRegister).performClick();
        // The dialog or toast from the click may be posted to the main looper, so it is drained
        // before reading any of them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestAlertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Alert builds an androidx.appcompat AlertDialog, so the title sits in appcompat's
        // alertTitle view and not in a platform view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String latestAlertMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registerWithoutNetworkAlertsNotConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network the screen is expected to refuse with "Not connected" before
        // contacting any server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity activity = start();
        register(activity, "alice", "12345");
        assertEquals("Not connected", latestAlertTitle());

        // Wi-Fi at 192.168.1.200 packs to a negative int, and is still connected.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Asserts that scNetworkInfo still reports Wi-Fi connected for an address whose packed int
        // is negative.
        assertTrue(new scNetworkInfo(activity).getIsWifiConnected());
    }

    @Test
    public void registerSendsTheCodeAndKeepsTheRegistration() throws Exception {
        serve("alice:12345");
        Activity activity = start();
        // The expected log below shows "alice" and a match for "alice:12345", so spaces inside the
        // fields, not just around them, must be dropped before sending.
        register(activity, " ali ce ", "123 45");
        // Exactly two lines, in order: the registration, then session message 921.
        assertEquals("[registered alice, session alice 921 User initiated registration]", server.log.toString());
        // A fresh ScIdentification reads the same default SharedPreferences, so it sees the key
        // the screen stored.
        assertTrue(new ScIdentification(activity).isLocallyRegistered());
        assertEquals("Registered", latestAlertTitle());
    }

    @Test
    public void registerRefusalsAndReRegistration() throws Exception {
        // Two codes for alice, so a second registration can succeed after 12345 has been used up.
        serve("alice:12345", "alice:67890");
        Activity activity = start();

        register(activity, "alice", "   ");
        assertEquals("Format Error", latestAlertTitle());
        // A blank code is refused on the device, so nothing reaches the server.
        assertTrue(server.log.isEmpty());

        register(activity, "alice", "99999");
        assertEquals("Error", latestAlertTitle());
        // The server answers 403 with this text, and the Exception thrown by post carries it to
        // the alert.
        assertEquals("Pairing code unknown or already used for alice.", latestAlertMessage());
        // A refused code is still reported to the server, as session message 922 with the server's
        // text appended.
        assertEquals("[session alice 922 User registration error : Pairing code unknown or already used for alice.]",
                server.log.toString());
        assertFalse(new ScIdentification(activity).isLocallyRegistered());

        register(activity, "alice", "12345");
        register(activity, "alice", "67890");
        // alice is already registered locally, so the second code first asks for confirmation.
        assertEquals("Are you sure?", latestAlertTitle());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 because the log now holds session 922, registered alice, session 921, and then
        // this re-registration.
        assertEquals("registered alice", server.log.get(3));
        assertEquals("Registered", latestAlertTitle());
        assertTrue(new ScIdentification(activity).isLocallyRegistered());
    }

    /** Scans with the camera app handing back this photo, and returns the screen. */
    private Activity scan(Bitmap photo) {
        Activity activity = start();
        activity.findViewById(R.id.register_scan_button).performClick();
        ShadowActivity.IntentForResult scanRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scanRequest.intent.getComponent().getClassName());

        // setup() runs onCreate with no saved state, which starts the camera intent read on the
        // next line.
        Activity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scanRequest.intent).setup().get();
        Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
        // The bitmap goes under "data", the extra that onActivityResult reads.
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // onActivityResult calls finish whether or not decoding worked.
        assertTrue(capture.isFinishing());

        // Robolectric does not route a result between the two activities, so the capture's result
        // code and Intent are handed back by hand.
        shadowOf(activity).receiveResult(scanRequest.intent, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        return activity;
    }

    private static Bitmap qrPhoto(String text) throws Exception {
        // QRCodeWriter scales the code, quiet zone included, to fill 160 by 160 modules of output.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        Bitmap photo = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++)
            for (int y = 0; y < 160; y++)
                photo.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
        return photo;
    }

    @Test
    public void scanFillsBothFields() throws Exception {
        Activity activity = scan(qrPhoto("alice:12345"));
        assertEquals("alice", ((TextView) activity.findViewById(R.id.SciRegisterUsername)).getText().toString());
        assertEquals("12345", ((TextView) activity.findViewById(R.id.SciRegisterPairingCode)).getText().toString());
        // "alice:12345" is split at the colon into user ID and pairing code.
        assertEquals("OK, now push on Register Button.", ShadowToast.getTextOfLatestToast());

        // A QR text with no colon gives the user ID alone and leaves the code empty.
        activity = scan(qrPhoto("alice"));
        assertEquals("alice", ((TextView) activity.findViewById(R.id.SciRegisterUsername)).getText().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.SciRegisterPairingCode)).getText().toString());
    }

    @Test
    public void scanOfAPhotoWithoutQrCodeAsksToRescan() {
        Bitmap photo = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // An all-white photo holds no QR code, so decoding throws, BarcodeCaptureActivity returns
        // ERROR and the screen asks for a rescan.
        photo.eraseColor(Color.WHITE);
        scan(photo);
        assertEquals("Please rescan.", ShadowToast.getTextOfLatestToast());
    }
}

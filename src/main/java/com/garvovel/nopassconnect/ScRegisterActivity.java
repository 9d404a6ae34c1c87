/*
 * Lets the user enter or scan an OIDC user ID and pairing code, then registers the device with the
 * server set in preferences. The scan button starts the barcode activity with request code 2, and
 * onActivityResult splits the scanned text into the two input fields. The Register button checks
 * connectivity through scNetworkInfo. If the device is already registered locally, it asks for
 * confirmation and resets the ScIdentification first. It then calls doRegister, which reads both
 * fields, builds the endpoint URLs, and runs registration followed by a status message.
 */
package com.garvovel.nopassconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garvovel.ControlActivity.ControlActivity;
import com.garvovel.barcode.BarcodeCaptureActivity;
import com.garvovel.helpers.Alert;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

public class ScRegisterActivity extends ControlActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sc_register);

        Button btnQRC = findViewById(R.id.register_scan_button);
        btnQRC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),
                        BarcodeCaptureActivity.class);
                // Request code 2 is the value onActivityResult matches; changing one without the
                // other sends the scan result to the superclass instead.
                startActivityForResult(intent, 2);
            }
        });

        Button btnRegister = findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Connectivity is sampled once per click, when scNetworkInfo is constructed; when
                // it reports no Internet, nothing is registered and an alert is shown.
                scNetworkInfo networkInfo = new scNetworkInfo((Activity)v.getContext());
                if (networkInfo.getIsInetConnected()) {
                    final ScIdentification identification = new ScIdentification(v.getContext());
                    // An existing local registration is only replaced after the user confirms;
                    // choosing No leaves it untouched and does nothing else.
                    if (identification.isLocallyRegistered()) {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // reset runs before doRegister checks the fields, so
                                        // confirming with an empty user ID or pairing code still
                                        // clears the old registration and then stops at the format
                                        // alert.
                                        identification.reset();
                                        doRegister(v, identification);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle("Are you sure?")
                                .setMessage("Your device is already registered.\n" +
                                        "Current registration will be erased.\n" +
                                        "Contact administrator if you are not sure.")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener).show();

                    } else
                        doRegister(v, identification);
                }
                else
                    Alert.ok(v.getContext(), "Not connected", "Please connect your mobile to the Internet.");
            }
        });
    }

    /**
     * @return whether registration with remote server succeed or not.
     */
    private boolean doRegister(View v, final ScIdentification identification) {
        String serverUrl;
        String RegisterPairingCode = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        // The base URL comes from the OauthSDurl preference, or the built-in default when it is
        // unset; the endpoint paths are appended with no separator, so the stored value must end
        // with a slash for the path to form.
        serverUrl = pref.getString("OauthSDurl", "https://oa.server.example/");

        final String registerUrl = serverUrl + "oidc/identification/nopassconnect/smartconnect_register.php";
        final String sessionUrl = serverUrl + "oidc/identification/nopassconnect/smartconnect_session.php";
        String externalUserId;
        /** Grab external ID entered by user*/
        try {
            // All whitespace, inner as well as outer, is removed, so " jo hn " becomes "john"; an
            // empty result stops here with an alert and false, before any network call or message.
            externalUserId = (((TextView) findViewById(R.id.SciRegisterUsername)).
                    getText().toString()).trim().replaceAll("\\s+", "");
            if (externalUserId.length() == 0) {
                Alert.ok(v.getContext(), "Format Error",
                        "OIDC User ID is empty. Please enter the OIDC user ID as sent by the administrator.");
                return false;
            }
        } catch (Exception E) {
            // Any failure reading the field, such as a missing view, is shown as an alert, with
            // "Unknown error" when the exception has no message.
            E.printStackTrace();
            String sError = E.getMessage();
            if (sError == null || sError.length() == 0) sError = "Unknown error";
            Alert.ok(v.getContext(), "Error", sError);
            return false;
        }

        // registered stays false when any step below throws, so an error alert always comes with a
        // false result.
        boolean registered = false;
        /** Grab Registration code entered by user*/
        try {
            // The pairing code gets the same whitespace removal and empty check as the user ID;
            // returning here skips both register and send_message.
            RegisterPairingCode = (((TextView) findViewById(R.id.SciRegisterPairingCode)).
                    getText().toString()).trim().replaceAll("\\s+", "");
            if (RegisterPairingCode.length() == 0) {
                Alert.ok(v.getContext(), "Format Error",
                        "Pairing Code is empty. Please enter the code sent by the administrator.");
                return false;
            }

            // The register result becomes the return value; send_message with code 921 follows
            // whether register returned true or false, provided neither call threw.
            registered = identification.register(RegisterPairingCode, externalUserId, registerUrl);
            identification.send_message(sessionUrl, externalUserId, "921", "User initiated registration");
        } catch (Exception E) {
            E.printStackTrace();
            String sError = E.getMessage();
            if (sError == null || sError.length() == 0) sError = "Unknown error";
            Alert.ok(v.getContext(), "Error", sError);
            // This second message is sent outside any try, so an exception from it leaves
            // doRegister by propagating rather than returning false.
            identification.send_message(sessionUrl, externalUserId, "922", "User registration error : " + sError);
        }
        return registered;
    }

    /** This is called when QR-Code analyst finish the scanning **/
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String RegisterPairingCode = "";
        String externalUserId;

        // Only the scan started with request code 2 is handled here; every other request goes to
        // the superclass.
        if (requestCode == 2) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    // The QR text is read as "userId:pairingCode", e.g. "alice:12345" gives user
                    // "alice" and code "12345"; anything after a second colon is dropped, and a
                    // missing part is left empty.
                    String[] qrvalues = (barcode.displayValue).split(":");
                    externalUserId = qrvalues.length > 0 ? qrvalues[0] : "";
                    RegisterPairingCode = qrvalues.length > 1 ? qrvalues[1] : "";

                    // Both fields are overwritten with the scanned parts, even when a part is
                    // empty, and the user must still press Register; nothing is sent from here.
                    TextView tv = findViewById(R.id.SciRegisterUsername);
                    tv.setText(externalUserId);
                    TextView tv2 = findViewById(R.id.SciRegisterPairingCode);
                    tv2.setText(RegisterPairingCode);

                    Toast.makeText(getApplicationContext(), "OK, now push on Register Button.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Fatal error : QR-Code failure #1.", Toast.LENGTH_LONG).show();
                }
            } else {
                // A non-success result is logged with the status code text, and the fields keep
                // their previous contents.
                Log.e("NoPassConnect:Scan QRC", String.format(getString(R.string.barcode_error_format),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
                Toast.makeText(getApplicationContext(), "Please rescan.", Toast.LENGTH_LONG).show();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}

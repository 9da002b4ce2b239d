/*
 * Walks one whole link as a host app would. It sets the shared API client and settings, starts the
 * form for a result, types the card and expiry from system properties, picks the country, ticks
 * the terms and taps Link. It then waits up to ten seconds for the form to finish and prints the
 * result the host would get, or the latest toast if the form is still open. A card-link server
 * must be listening on the given port on this machine.
 */
package com.sollania.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.sollania.sdk.core.ApiClient;
import com.sollania.sdk.view.EnterCardDetailsActivity;
import com.sollania.sdk.view.common.DefaultLinkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: a host app links a card through the library, with the user's part typed
 * in under Robolectric. Run only when asked for, against the stand-in in stubs/:
 * mvn test -Dtest=ExampleHost -Dport=8080 -DapiKey=test-key -Dcard=4111111111111111 -Dexpiry=1230 -Dcountry=Ireland
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void linkACard() throws InterruptedException {
        // The host app sets the library up once.
        ApiClient.getInstance().apiKey = System.getProperty("apiKey");
        // The port comes from -Dport, so the server must run on the same machine.
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:" + System.getProperty("port");
        DefaultLinkSettings.getInstance().companyName = "Example Shop";
        DefaultLinkSettings.getInstance().termsUrl = "https://example.com/terms";

        // It starts the card form for a result.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivityForResult(new Intent(host, EnterCardDetailsActivity.class), Fidel.FIDEL_LINK_CARD_REQUEST_CODE);
        // Robolectric records the started Intent instead of launching it, so the form is built
        // from that Intent by hand.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(EnterCardDetailsActivity.class, request).setup().get();

        // The user types the card, picks the country, accepts the terms and taps Link.
        ((EditText) form.findViewById(R.id.fdl_card_form_card_edit_text)).setText(System.getProperty("card"));
        EditText expiry = (EditText) form.findViewById(R.id.fdl_card_form_expiry_edit_text);
        // Appends one character at a time so the text watchers run on each keystroke, as they
        // would for a user.
        for (char digit : System.getProperty("expiry").toCharArray()) {
            expiry.append(String.valueOf(digit));
        }
        // A whole expiry opens the country picker, and idling the main looper lets it show.
        shadowOf(getMainLooper()).idle();
        // Maps the country name to its row; a name not in Countries gives -1.
        int country = Countries.indexOf(System.getProperty("country"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, country, country);
        form.findViewById(R.id.fdl_card_form_tos_checkbox).performClick();
        form.findViewById(R.id.fdl_card_form_btn_link_image_view).performClick();
        // Runs 200 rounds of 50 ms: the sleep lets the link thread finish, and idleFor runs
        // whatever it posted to the UI thread.
        for (int i = 0; i < 200 && !form.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // What the host's onActivityResult gets.
        if (!form.isFinishing()) {
            // The form is still open, so the latest toast carries the failure text.
            System.out.println("No result yet; the form says: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        LinkResult result = (LinkResult) shadowOf(form).getResultIntent()
                .getSerializableExtra(Fidel.FIDEL_LINK_CARD_RESULT_CARD);
        System.out.println(result.error == null ? "Linked card " + result.id
                : "Not linked: " + result.error.errorCode + " " + result.error.message);
    }

}

/*
 * Drives the card form under Robolectric against a local card-link server. Before any test,
 * stubs/ApiServer.java is started as a separate java process on a free port, with "test-key" as
 * its accepted key. Every test first resets the shared ApiClient and DefaultLinkSettings, because
 * both are process-wide singletons. Tests open the form and act through its views. They read the
 * outcome from the finishing activity's result Intent, from toasts, from view state, or from the
 * line the server prints for each card it links.
 */
package com.sollania.sdk.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sollania.sdk.Countries;
import com.sollania.sdk.Fidel;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.R;
import com.sollania.sdk.core.ApiClient;
import com.sollania.sdk.view.common.DefaultLinkSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The card form as ActivityInjector wires it, linking against the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterCardDetailsActivityTest {

    /**
     * Expected top-left pixel values of the brand image, compared through color(); they must match
     * the drawables the form shows for each brand.
     */
    private static final int VISA = 0xFF1A237E, MASTERCARD = 0xFFEB6A00, AMEX = 0xFF00897B, UNKNOWN = 0xFF9E9E9E;
    /**
     * The same check applied to the terms checkbox, unticked and ticked.
     */
    private static final int CHECKBOX = 0xFFB0B0B0, CHECKBOX_SELECTED = 0xFF2E7D32;
    /**
     * Static so that one server serves the whole class; the link tests read serverOutput to see
     * what the server received.
     */
    private static Process server;
    private static BufferedReader serverOutput;
    private static int port;
    private final DefaultLinkSettings settings = DefaultLinkSettings.getInstance();

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        // Runs the server file directly with the JDK's java launcher, passing the port and the key
        // it accepts; its errors go to the same stream.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java",
                String.valueOf(port), "test-key").redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server's first line, so no test connects before the server listens.
        serverOutput.readLine(); // printed once it listens
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * The singletons keep their values between tests, so every field a test may change is reset
     * here.
     */
    @Before
    public void setUp() {
        ApiClient.getInstance().apiKey = "test-key";
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:" + port;
        settings.companyName = "Acme";
        settings.termsUrl = "https://example.com/terms";
        settings.testMode = false;
        settings.autoScan = false;
        settings.country = null;
        settings.bannerImage = null;
    }

    @Test
    public void setupCheckFinishesOnErrorsAndOpensTheFormOtherwise() {
        // Each setup error makes the form finish at once with its code, and fixing one uncovers
        // the next.
        ApiClient.getInstance().apiKey = null;
        assertEquals(LinkResultErrorCode.MISSING_API_KEY, result(open()).error.errorCode);
        ApiClient.getInstance().apiKey = "test-key";
        settings.companyName = null;
        assertEquals(LinkResultErrorCode.INVALID_SETTINGS, result(open()).error.errorCode);
        // A name of 61 characters, past the limit named in the expected message.
        settings.companyName = new String(new char[61]).replace('\0', 'a');
        LinkResultError error = result(open()).error;
        assertEquals(LinkResultErrorCode.INVALID_SETTINGS, error.errorCode);
        assertEquals("The provided company name has too many characters. Please provide a shorter one, " +
                "with less than 60 characters.", error.message);

        settings.companyName = "Acme";
        EnterCardDetailsActivity activity = open();
        assertFalse(activity.isFinishing());
        assertLinkEnabled(activity, false);
        // Without a banner image the banner takes no height.
        assertEquals(0, activity.bannerImage.getLayoutParams().height);
        // With no preset country, the country row stays visible for the user to pick.
        assertEquals(View.VISIBLE, activity.countryItem.getVisibility());
    }

    @Test
    public void settingsShowTheBannerAndHideAPresetCountry() {
        settings.bannerImage = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A preset country hides its caption, row and separator.
        settings.country = Countries.JAPAN;
        EnterCardDetailsActivity activity = open();
        assertNotNull(activity.bannerImage.getDrawable());
        assertEquals((int) activity.getResources().getDimension(R.dimen.fdl_banner_height),
                activity.bannerImage.getLayoutParams().height);
        assertEquals(View.GONE, activity.countryCaption.getVisibility());
        assertEquals(View.GONE, activity.countryItem.getVisibility());
        assertEquals(View.GONE, activity.countrySeparator.getVisibility());
    }

    @Test
    public void closeButtonCancels() {
        EnterCardDetailsActivity activity = open();
        // The close button sits in the action bar's custom view.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.fdl_action_bar_btn_close).performClick();
        assertTrue(activity.isFinishing());
        LinkResultError error = result(activity).error;
        assertEquals(LinkResultErrorCode.USER_CANCELED, error.errorCode);
        assertEquals("User canceled card linking.", error.message);
    }

    @Test
    public void typingACardNumberShowsItsBrandAndMovesOn() {
        EnterCardDetailsActivity activity = open();
        type(activity.cardNumberInput, "4111111111111111");
        assertEquals("4111 1111 1111 1111", activity.cardNumberInput.getText().toString());
        assertEquals(VISA, color(activity.cardBrandImage));
        assertEquals(View.INVISIBLE, activity.cardNumberError.getVisibility());
        // A complete, valid number moves focus on to the expiry.
        assertTrue(activity.expiryInput.isFocused());
        activity.cardNumberInput.setText("5105105105105100");
        assertEquals(MASTERCARD, color(activity.cardBrandImage));
        activity.cardNumberInput.setText("2221000000000009");
        assertEquals(MASTERCARD, color(activity.cardBrandImage));
        // Sixteen digits on an Amex start are cut to Amex's fifteen.
        activity.cardNumberInput.setText("3782822463100051");
        assertEquals("3782 8224 6310 005", activity.cardNumberInput.getText().toString());
        assertEquals(AMEX, color(activity.cardBrandImage));

        // Focus comes back first, and the error then shows for the partial number of an unknown
        // brand.
        activity.cardNumberInput.requestFocus();
        activity.cardNumberInput.setText("9");
        assertEquals(UNKNOWN, color(activity.cardBrandImage));
        assertEquals(View.VISIBLE, activity.cardNumberError.getVisibility());
        // A number of the right length that fails Luhn still shows the error and keeps focus.
        activity.cardNumberInput.setText("4111111111111112");
        assertEquals(View.VISIBLE, activity.cardNumberError.getVisibility());
        assertTrue(activity.cardNumberInput.isFocused());
    }

    @Test
    public void testModeTakesOnlyTestNumbers() {
        settings.testMode = true;
        EnterCardDetailsActivity activity = open();
        // Test mode puts its own error text in place before anything is typed.
        assertEquals("Invalid test card number", activity.cardNumberError.getText().toString());
        // This number passes Luhn but is not a test number.
        activity.cardNumberInput.setText("4111111111111111");
        assertEquals(View.VISIBLE, activity.cardNumberError.getVisibility());
        activity.cardNumberInput.setText("4242424242424242");
        assertEquals(View.INVISIBLE, activity.cardNumberError.getVisibility());
        assertTrue(activity.expiryInput.isFocused());
    }

    @Test
    public void typingTheExpiryFormatsAndChecksIt() {
        EnterCardDetailsActivity activity = open();
        type(activity.expiryInput, "1230");
        assertEquals("12 / 30", activity.expiryInput.getText().toString());
        assertEquals(View.INVISIBLE, activity.expiryError.getVisibility());
        // Finishing the expiry schedules the country picker, and idling lets it show.
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // setText also runs the watcher: "0120" gives a month already past, and "1330" gives month
        // 13.
        activity.expiryInput.setText("0120");
        assertEquals(View.VISIBLE, activity.expiryError.getVisibility());
        activity.expiryInput.setText("1330");
        assertEquals(View.VISIBLE, activity.expiryError.getVisibility());

        // On an empty expiry, the delete key moves focus back to the card number.
        activity.expiryInput.setText("");
        activity.expiryInput.requestFocus();
        activity.expiryInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(activity.cardNumberInput.isFocused());
    }

    @Test
    public void autoScanFillsTheFormFromTheScan() {
        settings.autoScan = true;
        EnterCardDetailsActivity activity = open();
        // Idles for 100 ms so the delayed scan start has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan is asked to read the expiry as well.
        assertTrue(scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        // A cancelled scan leaves the form empty.
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("", activity.cardNumberInput.getText().toString());

        // A scanned card with month 7 and year 2031 fills "07 / 31" and shows the Mastercard
        // brand.
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("5555555555554444", 7, 2031, null, null, null));
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, data);
        assertEquals("5555 5555 5555 4444", activity.cardNumberInput.getText().toString());
        assertEquals("07 / 31", activity.expiryInput.getText().toString());
        assertEquals(MASTERCARD, color(activity.cardBrandImage));
    }

    @Test
    public void countryPickerSetsTheCountry() {
        EnterCardDetailsActivity activity = open();
        // Before any pick, the first country is shown.
        assertEquals(Countries.nameAt(0), activity.countryItem.getText().toString());
        activity.countryItem.performClick();
        pickCountry(2, Countries.values().length);
        assertEquals(Countries.nameAt(2), activity.countryItem.getText().toString());
    }

    @Test
    public void termsCheckboxEnablesLinkOnlyForAValidForm() {
        EnterCardDetailsActivity activity = open();
        // Ticking the terms with an empty number shows the card error and moves focus there, while
        // Link stays off.
        activity.expiryInput.requestFocus();
        activity.tosCheckbox.performClick();
        assertEquals(CHECKBOX_SELECTED, color(activity.tosCheckbox));
        assertEquals(View.VISIBLE, activity.cardNumberError.getVisibility());
        assertTrue(activity.cardNumberInput.isFocused());
        assertLinkEnabled(activity, false);
        activity.tosCheckbox.performClick();
        assertEquals(CHECKBOX, color(activity.tosCheckbox));

        type(activity.cardNumberInput, "4111111111111111");
        type(activity.expiryInput, "1230");
        // A valid form still needs the tick, and unticking turns Link off again.
        assertLinkEnabled(activity, false);
        activity.tosCheckbox.performClick();
        assertLinkEnabled(activity, true);
        activity.tosCheckbox.performClick();
        assertLinkEnabled(activity, false);
    }

    @Test
    public void termsLinkOpensTheTermsScreen() {
        EnterCardDetailsActivity activity = open();
        Spanned text = (Spanned) activity.tosBodyItem.getText();
        assertTrue(text.toString().contains("Acme"));
        // The only link span covers the final words of the sentence.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Terms of Service", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        assertEquals(text.length(), text.getSpanEnd(link));
        link.onClick(activity.tosBodyItem);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        TOSWebViewActivity terms = Robolectric.buildActivity(TOSWebViewActivity.class, intent).setup().get();
        assertEquals("https://example.com/terms", shadowOf(terms.webView).getLastLoadedUrl());
        assertEquals("Terms of Service", terms.getSupportActionBar().getTitle());
        // The home button closes the terms screen.
        terms.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void linkSendsTheCardWithThePickedCountry() throws Exception {
        EnterCardDetailsActivity activity = open();
        type(activity.cardNumberInput, "4111111111111111");
        type(activity.expiryInput, "1230");
        pickCountry(1, Countries.values().length);
        activity.tosCheckbox.performClick();
        activity.linkButton.performClick();
        // While the request runs, a spinner shows and a half-transparent blocker covers the
        // inputs.
        assertEquals(View.VISIBLE, activity.linkProgress.getVisibility());
        assertEquals(0.5f, activity.inputBlocker.getAlpha(), 0);

        assertEquals("Card linked", awaitToast());
        assertEquals(View.VISIBLE, activity.linkCheckbox.getVisibility());
        // The server prints one space-separated line per linked card. Field 1 is the id, followed
        // by the last four digits, month/year and country code.
        String[] linked = serverOutput.readLine().split(" ");
        // Picked row 1 must arrive as that country's code, with the year sent in four digits.
        assertEquals("1111 12/2030 " + Countries.codeForName(Countries.nameAt(1)), linked[2] + " " + linked[3] + " " + linked[4]);
        // The form finishes only after some idle time following success, and one second of idling
        // covers it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
        assertEquals(linked[1], result(activity).id);
    }

    @Test
    public void linkSendsAPresetCountry() throws Exception {
        settings.country = Countries.JAPAN;
        EnterCardDetailsActivity activity = open();
        type(activity.cardNumberInput, "5555555555554444");
        type(activity.expiryInput, "1230");
        activity.tosCheckbox.performClick();
        activity.linkButton.performClick();
        assertEquals("Card linked", awaitToast());
        // A preset country is sent without the picker, here as "JP" for JAPAN.
        assertTrue(serverOutput.readLine().endsWith(" 4444 12/2030 JP"));
    }

    @Test
    public void refusedOrFailedLinkUnlocksTheForm() throws Exception {
        // The server refuses this key, and its error text reaches the toast through ApiClient's
        // IOException.
        ApiClient.getInstance().apiKey = "wrong-key";
        EnterCardDetailsActivity activity = open();
        type(activity.cardNumberInput, "4111111111111111");
        type(activity.expiryInput, "1230");
        activity.tosCheckbox.performClick();
        activity.linkButton.performClick();
        assertEquals("Missing or wrong API key", awaitToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.isFinishing());
        // After a failure the blocker is cleared and no longer clickable, the title is back and
        // Link is off.
        assertEquals(0f, activity.inputBlocker.getAlpha(), 0);
        assertFalse(activity.inputBlocker.isClickable());
        assertEquals(View.VISIBLE, activity.linkTitle.getVisibility());
        assertLinkEnabled(activity, false);

        // A freshly freed port has nothing listening on it, so the connection fails before any
        // HTTP status.
        ApiClient.getInstance().baseUrl = "http://127.0.0.1:" + freePort();
        // Two taps on the terms checkbox turn Link back on.
        activity.tosCheckbox.performClick();
        activity.tosCheckbox.performClick();
        assertLinkEnabled(activity, true);
        activity.linkButton.performClick();
        assertEquals("Connection refused", awaitToast());
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a port, and the socket closes on return, leaving that port
        // free for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static EnterCardDetailsActivity open() {
        return Robolectric.buildActivity(EnterCardDetailsActivity.class).setup().get();
    }

    private static LinkResult result(EnterCardDetailsActivity activity) {
        // Asserts finishing first, so a missing result shows up as that rather than as a null.
        assertTrue(activity.isFinishing());
        return (LinkResult) shadowOf(activity).getResultIntent().getSerializableExtra(Fidel.FIDEL_LINK_CARD_RESULT_CARD);
    }

    private static void type(EditText field, String keys) {
        for (char key : keys.toCharArray()) {
            // Appending per character runs the watchers once per keystroke, as typing does;
            // setText would run them once for the whole text.
            field.append(String.valueOf(key));
        }
    }

    private static int color(ImageView image) {
        // Reads the top-left pixel of the current drawable, which must be a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void assertLinkEnabled(EnterCardDetailsActivity activity, boolean enabled) {
        assertEquals(enabled, activity.linkButton.isClickable());
        // Disabled means not clickable and half transparent.
        assertEquals(enabled ? 1f : 0.5f, activity.linkButton.getAlpha(), 0);
    }

    /**
     * Checks that the open picker lists every country with the current one checked, then taps one.
     */
    private static void pickCountry(int index, int count) {
        // Idles so that a dialog posted by the form is showing before it is read.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        assertEquals(count, list.getAdapter().getCount());
        // The current country, row 0 in these tests, must be the checked one.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, index, index);
        // The tap must close the picker.
        assertFalse(dialog.isShowing());
    }

    private static String awaitToast() throws InterruptedException {
        int shown = ShadowToast.shownToastCount();
        // Waits up to 200 rounds of 50 ms for a new toast: the sleep lets the link thread finish,
        // and idle runs the callback it posted.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

}

/*
 * Screen where the user enters a card number, expiry date, country and terms acceptance, then asks
 * the injected requester to link the card. onCreate first injects its dependencies and checks the
 * setup, then binds the views and attaches listeners. Each listener writes into the shared
 * FormState and calls updateLinkButton, which makes the link button clickable only when number,
 * expiry and terms all pass. Pressing it blocks input and calls submitLink. The requester answers
 * through onLinkSuccess or onLinkFailure, and both apply their final UI changes after one second.
 * A camera scan can fill both inputs through onActivityResult.
 */
package com.sollania.sdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.Space;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollania.sdk.CardBrand;
import com.sollania.sdk.CardNumberValidator;
import com.sollania.sdk.Countries;
import com.sollania.sdk.ExpiryDateUtils;
import com.sollania.sdk.LinkResult;
import com.sollania.sdk.LinkResultError;
import com.sollania.sdk.LinkResultErrorCode;
import com.sollania.sdk.R;
import com.sollania.sdk.b.callback.CardLinkRequester;
import com.sollania.sdk.b.callback.LinkCallback;
import com.sollania.sdk.b.callback.LinkResultListener;
import com.sollania.sdk.core.callback.SetupValidator;
import com.sollania.sdk.inject.ActivityInjector;
import com.sollania.sdk.view.common.CountryAdapter;
import com.sollania.sdk.view.contract.LinkSettings;
import com.sollania.sdk.view.contract.SelectionListener;
import com.sollania.sdk.view.contract.TermsPresenter;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.lang.ref.WeakReference;

/**
 * The view that handles manual card detail entry.
 */
public class EnterCardDetailsActivity extends AppCompatActivity implements LinkCallback {

    /**
     * The card brands accepted by the validator.
     */
    private CardBrand[] cardBrands = {CardNumberValidator.VISA, CardNumberValidator.MASTERCARD,
            CardNumberValidator.AMEX, CardNumberValidator.OTHER};
    /**
     * Field initializers run in declaration order, so cardBrands must stay declared above this
     * line or the validator would receive null.
     */
    private CardNumberValidator cardNumberValidator = new CardNumberValidator(cardBrands);
    /**
     * Single mutable form snapshot shared by all watchers and click handlers; it is read by
     * isFormValid.
     */
    private FormState formState = new FormState();

    /**
     * Set by ActivityInjector.inject at the start of onCreate and null before that, so no code may
     * touch them earlier.
     */
    public CardLinkRequester linkCardRequester = null;
    public LinkResultListener linkResultListener = null;
    public LinkSettings linkSettings = null;
    public SetupValidator setupValidator = null;
    public TermsPresenter termsPresenter = null;

    /**
     * View fields bound with findViewById during onCreate; the listeners and helpers assume they
     * are already set when they run.
     */
    TextView cardNumberError;
    EditText cardNumberInput;
    EditText expiryInput;
    ImageView cardBrandImage;
    TextView expiryError;
    ImageView cameraButton;
    TextView countryCaption;
    View countrySeparator;
    TextView countryItem;
    ImageView tosCheckbox;
    View linkButton;
    ImageView bannerImage;
    ProgressBar linkProgress;
    ImageView linkCheckbox;
    TextView linkTitle;
    TextView tosBodyItem;
    View inputBlocker;

    /**
     * Handles only the scan started by scanCard with request code 2343. Other codes, a null Intent
     * or a missing scan result return without change. Setting the text fires the same watchers as
     * typing, so the brand icon, focus moves and link button state update as they would for manual
     * entry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2343
                || data == null
                || !data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            return;
        }

        CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
        String number = scanResult.cardNumber;
        cardNumberInput.setText(number);
        // The scanned month and year are turned into display text; the expiry watcher then
        // validates it like typed input.
        String formattedExpiry = ExpiryDateUtils.format(scanResult.expiryMonth, scanResult.expiryYear);
        expiryInput.setText(formattedExpiry);
    }

    /**
     * Sends the link error to the origin app.
     *  @param error A {@link LinkResultError} instance that contains details related to the failure.
     */
    private void onLinkError(LinkResultError error) {
        // A null error means there is nothing to report. This lets onCreate pass the validator's
        // result straight in without its own check.
        if (error == null) {
            return;
        }
        // The error code and message are copied into a LinkResult. The listener then returns it to
        // the calling app and finishes the activity.
        LinkResult result = new LinkResult(error.errorCode, error.message);
        linkResultListener.onLinkResult(result);
    }

    /**
     * Checks if the brand is supported.
     * @param cardNumber The card number.
     * @return true if the brand is supported, false otherwise
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean isCardBrandSupported(CharSequence cardNumber) {
        // Only Visa, Mastercard and Amex count as supported here. Numbers matching only OTHER,
        // which the validator itself accepts, never make the form valid.
        boolean isSupported = CardNumberValidator.matches(cardNumber, CardNumberValidator.VISA) ||
                CardNumberValidator.matches(cardNumber, CardNumberValidator.MASTERCARD) ||
                CardNumberValidator.matches(cardNumber, CardNumberValidator.AMEX);
        return isSupported;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Injection must come before any use of setupValidator, linkSettings,
        // linkResultListener or the other injected fields.
        ActivityInjector.inject(this);

        // A null result leaves the screen open. A non-null error is sent through
        // linkResultListener, which finishes the activity, though the rest of onCreate still runs.
        onLinkError(setupValidator.validate());

        setContentView(R.layout.fdl_activity_enter_card_details);

        cardNumberError = findViewById(R.id.fdl_card_form_row_card_number_invalid_caption);
        // INVISIBLE rather than GONE keeps the caption's space, so showing it later does not shift
        // the layout. In test mode only its text changes.
        cardNumberError.setVisibility(View.INVISIBLE);
        if (linkSettings.isTestMode()) {
            cardNumberError.setText("Invalid test card number");
        }
        expiryError = findViewById(R.id.fdl_card_form_row_expiry_invalid_caption);
        expiryError.setVisibility(View.INVISIBLE);
        cardBrandImage = findViewById(R.id.fdl_card_form_card);
        cardNumberInput = findViewById(R.id.fdl_card_form_card_edit_text);
        // Setup text watchers
        cardNumberInput.addTextChangedListener(new CardNumberTextWatcher(cardNumberValidator) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The base watcher runs first, then the icon, error caption, focus and form state
                // are updated from the new text.
                super.onTextChanged(s, start, before, count);
                cardNumberError.setVisibility(View.INVISIBLE);
                // The first matching brand picks the icon. No match shows the unknown icon and the
                // error caption at once, before any length check.
                if (CardNumberValidator.matches(s, CardNumberValidator.VISA)) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_visa);
                    cardBrandImage.setImageBitmap(image);
                } else if (CardNumberValidator.matches(s, CardNumberValidator.MASTERCARD)) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_mastercard);
                    cardBrandImage.setImageBitmap(image);
                } else if (CardNumberValidator.matches(s, CardNumberValidator.AMEX)) {
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_amex);
                    cardBrandImage.setImageBitmap(image);
                } else {
                    cardNumberError.setVisibility(View.VISIBLE);
                    Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.fdl_ic_card_unknown);
                    cardBrandImage.setImageBitmap(image);
                }

                // For a supported brand, a valid number moves focus to expiry and a complete but
                // invalid one shows the error. An incomplete number keeps the caption hidden, as
                // set above.
                if (isCardBrandSupported(s)) {
                    if (validator.isValid(s, linkSettings.isTestMode())) {
                        focusExpiry();
                    } else if (validator.isComplete(s)) {
                        cardNumberError.setVisibility(View.VISIBLE);
                    }
                }
                // Stored before recomputing, so updateLinkButton sees the latest number.
                formState.cardNumber = s;
                updateLinkButton(formState);
            }
        });
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus on the number field sets the guide height to the banner height,
                // lifting the form by that amount.
                if (view == cardNumberInput && hasFocus) {
                    focusCardNumberGuide();
                }
            }
        });
        expiryInput = findViewById(R.id.fdl_card_form_expiry_edit_text);
        expiryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == expiryInput && hasFocus) {
                    focusExpiryGuide();
                }
            }
        });
        expiryInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete in an empty expiry field jumps back to the card number. Returning false
                // still lets the key be handled normally.
                if (keyCode == KeyEvent.KEYCODE_DEL && expiryInput.getText().length() == 0) {
                    focusCardNumber();
                }
                return false;
            }
        });
        expiryInput.addTextChangedListener(new ExpiryDateTextWatcher(expiryInput) {
            @Override
            public void afterTextChanged(Editable s) {
                // The base watcher's handling runs before the text is copied into the form state
                // and checked.
                super.afterTextChanged(s);
                formState.expiryDate = s;
                // Only text of exactly 7 characters is judged. Shorter or longer text hides the
                // error while the user is still typing.
                if (formState.expiryDate.length() == 7) {
                    // when expiry date is valid, latch to the country picker
                    if (!ExpiryDateUtils.isInvalid(formState.expiryDate.toString())) {
                        // A valid complete date opens the picker, which returns at once when the
                        // settings fix the country.
                        showCountryPicker();
                        expiryError.setVisibility(View.INVISIBLE);
                    } else {
                        expiryError.setVisibility(View.VISIBLE);
                    }
                } else {
                    expiryError.setVisibility(View.INVISIBLE);
                }
                // Runs for every expiry change, so a date becoming invalid disables the button
                // again.
                updateLinkButton(formState);
            }
        });
        // hookup click handlers
        cameraButton = findViewById(R.id.fdl_card_form_camera);
        // The button appears only when the device can scan. Otherwise INVISIBLE keeps its place in
        // the layout.
        if (CardIOActivity.canReadCardWithCamera()) {
            cameraButton.setVisibility(View.VISIBLE);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateLinkButton(formState);
                    hideKeyboard();
                    scanCard();
                }
            });
        } else {
            cameraButton.setVisibility(View.INVISIBLE);
        }
        countryCaption = findViewById(R.id.fdl_card_form_row_country_caption);
        countrySeparator = findViewById(R.id.fdl_card_form_row_expiry_to_country_separator);
        countryItem = findViewById(R.id.fdl_card_form_row_country_item);
        // With no fixed country, the first country name is shown as the default and tapping it
        // opens the picker. With a fixed country the row, caption and separator are removed, and
        // submitLink uses the settings country instead of this text.
        if (linkSettings.getCountry() == null) {
            countryItem.setText(Countries.nameAt(0));
            countryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCountryPicker();
                }
            });
        } else {
            countryItem.setVisibility(View.GONE);
            countryCaption.setVisibility(View.GONE);
            countrySeparator.setVisibility(View.GONE);
        }

        linkButton = findViewById(R.id.fdl_card_form_btn_link_image_view);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is clickable only when isFormValid passed. The order is: close
                // keyboard, cover the form, show the spinner, then start the request.
                hideKeyboard();
                blockInput();
                setLinkState(LinkButtonState.LBT_LOADER);
                submitLink();
            }
        });
        tosCheckbox = findViewById(R.id.fdl_card_form_tos_checkbox);
        tosCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox points the user at the first invalid field, number before expiry,
                // but toggles acceptance either way.
                if (!cardNumberValidator.isValid(cardNumberInput.getText(), linkSettings.isTestMode())) {
                    focusCardNumber();
                    cardNumberError.setVisibility(View.VISIBLE);
                } else if (ExpiryDateUtils.isInvalid(expiryInput.getText().toString())) {
                    focusExpiry();
                    expiryError.setVisibility(View.VISIBLE);
                }
                resetGuide();
                // The tag holds the current acceptance as a Boolean. onCreate sets it from
                // formState before any click can happen; without that the unboxing cast would fail
                // on null.
                boolean isTOSAccepted = (Boolean)tosCheckbox.getTag();
                // The keyboard is closed only when the box is being ticked.
                if (!isTOSAccepted) {
                    hideKeyboard();
                }
                // The new value goes into both the form state and the tag so the next click
                // toggles from it. The checkbox image is swapped to match.
                formState.tosAccepted = !isTOSAccepted;
                tosCheckbox.setTag(formState.tosAccepted);
                int imageResourceId = formState.tosAccepted ? R.drawable.fdl_checkbox_selected : R.drawable.fdl_checkbox;
                tosCheckbox.setImageBitmap(BitmapFactory.decodeResource(getResources(), imageResourceId));
                updateLinkButton(formState);
            }
        });
        // Tapping empty space or the terms text closes the keyboard and resets the guide through
        // hideKeyboard.
        View mainLayout = findViewById(R.id.fdl_enter_card_details_layout);
        View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        };
        mainLayout.setOnClickListener(hideKeyboardListener);
        tosBodyItem = findViewById(R.id.fdl_card_form_tos_body_item);
        termsPresenter.bindTermsText(tosBodyItem);
        tosBodyItem.setOnClickListener(hideKeyboardListener);
        // Must run after the layout is set so the form and guide views exist for the layout
        // listener.
        alignGuide();
        linkProgress = findViewById(R.id.fdl_card_form_btn_link_progress);
        linkCheckbox = findViewById(R.id.fdl_card_form_btn_link_checkbox);
        linkTitle = findViewById(R.id.fdl_card_form_btn_link_title);
        // Starts with only the title visible on the link button.
        setLinkState(LinkButtonState.LBT_LINK);
        inputBlocker = findViewById(R.id.fdl_card_form_input_blocker);
        bannerImage = findViewById(R.id.fdl_card_form_banner);
        Bitmap banner = linkSettings.getBannerImage();
        if (banner != null) {
            bannerImage.setImageBitmap(banner);
        }
        // The banner view is sized from getBannerHeight, so with no banner image its height
        // becomes 0 and it takes no space.
        ViewGroup.LayoutParams bannerLayoutParams = bannerImage.getLayoutParams();
        bannerLayoutParams.height = getBannerHeight();
        bannerImage.setLayoutParams(bannerLayoutParams);
        tosCheckbox.setTag(formState.tosAccepted);
        // The form state is still empty here, so this makes the button start disabled at half
        // alpha.
        updateLinkButton(formState);
        setupToolbar();
        // Makes sure the blocker starts transparent and lets taps reach the form.
        unblockInput();
        // Last step, so every view and listener is ready before a scan result or focus change
        // arrives.
        maybeAutoScan();
    }

    /**
     * Returns the banner dimension only when the settings provide a banner image, otherwise 0.
     * Banner sizing and all guide heights build on this value.
     */
    private int getBannerHeight() {
        int bannerHeight = 0;
        if (linkSettings.getBannerImage() != null) {
            bannerHeight = (int)this.getResources().getDimension(R.dimen.fdl_banner_height);
        }
        return bannerHeight;
    }

    /**
     * Assumes the theme supplies a support action bar, since getSupportActionBar is used without a
     * null check. Clearing the parent toolbar's content insets to 0 lets the custom view span the
     * full width.
     */
    private void setupToolbar() {
        // Configure the toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        Toolbar viewActionBar = (Toolbar) getLayoutInflater().inflate(R.layout.fdl_custom_toolbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT
                );
        actionBar.setCustomView(viewActionBar, params);
        Toolbar parent = (Toolbar) viewActionBar.getParent();
        parent.setContentInsetsAbsolute(0,0);

        ImageView closeButton = viewActionBar.findViewById(R.id.fdl_action_bar_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing counts as a user cancel. It goes through onLinkError, so the caller gets
                // a USER_CANCELED result and the activity finishes.
                LinkResultError error = new LinkResultError(LinkResultErrorCode.USER_CANCELED,
                        "User canceled card linking.");
                onLinkError(error);
            }
        });
    }

    /**
     * Updates the link button state after the number and expiry date text fields change.
     * @param formState The form state.
     */
    private void updateLinkButton(FormState formState) {
        // Called after every change to number, expiry or terms so the button always reflects the
        // current form.
        boolean enabled = isFormValid(formState);
        setLinkEnabled(enabled);
    }

    /**
     * Changes the level of alpha for the contained views to indicate the user if the link button
     * is disabled or enabled.
     * @param enabled Whether to enable or disable the button.
     */
    private void setLinkEnabled(boolean enabled) {
        // Clickability is what actually disables the button; the alpha of 1.0 or 0.5 only shows
        // the state.
        linkButton.setClickable(enabled);
        if (enabled) {
            linkButton.setAlpha(1.0f);
        } else {
            linkButton.setAlpha(0.5f);
        }
    }

    /**
     * Validates the form content.
     * @return True is the form is valid, false otherwise.
     */
    private boolean isFormValid(FormState formState) {
        // Number and expiry stay null until their watchers first fire, so a fresh form is invalid.
        if (formState == null || formState.cardNumber == null || formState.expiryDate == null) {
            return false;
        }
        boolean isCardNumberValid = isCardNumberValid(formState.cardNumber);
        boolean isExpiryDateValid = false;
        // Expiry must be exactly 7 characters and pass ExpiryDateUtils. The form is valid only
        // with a valid number, a valid expiry and accepted terms.
        if (formState.expiryDate.length() == 7) {
            isExpiryDateValid = !ExpiryDateUtils.isInvalid(formState.expiryDate.toString());
        }
        return isCardNumberValid && isExpiryDateValid && formState.tosAccepted;
    }

    /**
     * Checks if the card number is valid.
     * @param cardNumber The card number.
     * @return True if the card number is valid, false otherwise.
     */
    private boolean isCardNumberValid(CharSequence cardNumber) {
        // Returns true only for a supported brand that the validator accepts, using the test mode
        // flag from settings. An unsupported brand, an incomplete number and a complete invalid
        // one all give false.
        if (cardNumber == null) {
            return false;
        }
        // Checks as much as the UI states about the card number validity.
        if (isCardBrandSupported(cardNumber)) { // brand supported
            if (cardNumberValidator.isValid(cardNumber, linkSettings.isTestMode())) { // valid
                return true;
            }
            if (cardNumberValidator.isComplete(cardNumber)) { // complete but invalid
                return false;
            }
        }
        return false;
    }

    /**
     * Triggers the scan card logic.
     */
    private void scanCard() {
        // Requires the expiry, skips CVV and postal code, hides the scanner logo and suppresses
        // manual entry, so a result always carries a scanned number and expiry.
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_USE_CARDIO_LOGO, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);

        // The request code is checked again in onActivityResult.
        startActivityForResult(scanIntent, 2343);
    }

    /**
     * Focuses in the card number input.
     */
    private void focusCardNumber() {
        cardNumberInput.requestFocus();
        if (cardNumberInput.getText().length() != 0) {
            cardNumberInput.append("");
        }
    }

    /**
     * Scans the card after a 100ms delay when auto scan is enabled, otherwise focuses the card
     * number input.
     */
    private void maybeAutoScan() {
        // The Handler is created on the main thread from onCreate, so the scan starts there 100 ms
        // later. Without auto scan the number field gets focus instead.
        if (linkSettings.isAutoScan()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanCard();
                }
            }, 100);
        } else {
            focusCardNumber();
        }
    }

    /**
     * Focuses in the expiry date input
     */
    private void focusExpiry() {
        expiryInput.requestFocus();
    }

    /**
     * Displays the country picker.
     */
    private void showCountryPicker() {
        // Does nothing when the settings fix the country.
        if (linkSettings.getCountry() != null) {
            return;
        }
        CountryPickerDialog newFragment = new CountryPickerDialog();
        // The current row text selects the preselected entry. The chosen name is written back to
        // the row, and submitLink turns it into a country code.
        String selected = countryItem.getText().toString();
        int selectedItem = Countries.indexOf(selected);
        CountryAdapter countryAdapter = new CountryAdapter(this, Countries.names(), selectedItem);
        newFragment.setAdapter(countryAdapter);
        SelectionListener listener = new SelectionListener() {
            @Override
            public void onItemSelected(int selectedCountryIndex) {
                String country = Countries.nameAt(selectedCountryIndex);
                countryItem.setText(country);
            }
        };
        newFragment.setSelectionListener(listener);
        newFragment.show(getFragmentManager(), "RadioButtonSelector");
    }

    /**
     * Aligns the guide vertically in order to fit the input form layout right above the keyboard.
     */
    private void alignGuide() {
        // On every layout pass the guide's bottom margin becomes the main view height minus the
        // form's measured height and the banner height. For example, 1800 − (1200 + 200) gives
        // 400.
        final Space guide = findViewById(R.id.fdl_card_form_guide);
        final ConstraintLayout.LayoutParams guideLayoutParams = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
        final ConstraintLayout formLayout = findViewById(R.id.fdl_card_form_layout);
        formLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View mainView = findViewById(R.id.fdl_enter_card_details_layout);
                final int contentHeight = mainView.getHeight();
                int formHeight = formLayout.getMeasuredHeight() + getBannerHeight();
                int newBottomMargin = contentHeight - formHeight;
                // Setting the params asks for another layout pass, so only a change is set.
                if (guideLayoutParams.bottomMargin != newBottomMargin) {
                    guideLayoutParams.bottomMargin = newBottomMargin;
                    guide.setLayoutParams(guideLayoutParams);
                }
            }
        });
    }

    private void focusCardNumberGuide() {
        // Number focus lifts the guide to the banner height, for example 200.
        int finalValue = getBannerHeight();
        animateGuideHeight(finalValue);
    }

    private void focusExpiryGuide() {
        // Expiry focus uses 1.5 times the banner height, so 200 gives 300. The int cast truncates,
        // so 201 gives 301 from 301.5.
        double finalValue = getBannerHeight() * 1.5;
        animateGuideHeight((int)finalValue);
    }

    /**
     * Animates the guide to become a certain height.
     * @param height The final height of the guide.
     */
    private void animateGuideHeight(final int height) {
        // Animates from the guide's current layout height to the target over 250 ms. Each update
        // writes the animated value back into the layout params.
        final Space guide = findViewById(R.id.fdl_card_form_guide);
        ConstraintLayout.LayoutParams guideLayoutParams = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
        int currentHeight = guideLayoutParams.height;
        ValueAnimator animator = ValueAnimator.ofInt(currentHeight, height);
        animator.setDuration(250);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentHeight = (int)animation.getAnimatedValue();
                ConstraintLayout.LayoutParams guideLayoutParams = (ConstraintLayout.LayoutParams) guide.getLayoutParams();
                guideLayoutParams.height = currentHeight;
                guide.setLayoutParams(guideLayoutParams);
            }
        });
    }

    private void resetGuide() {
        // Height 0 undoes the lift from either focus helper.
        animateGuideHeight(0);
    }

    /**
     * Decides which child of the link button is visible: title, spinner or check mark.
     */
    enum LinkButtonState {
        LBT_LINK,
        LBT_LOADER,
        LBT_CHECK
    }

    private void setLinkState(LinkButtonState state) {
        // Hides all three first, so exactly one is visible after the switch.
        linkCheckbox.setVisibility(View.INVISIBLE);
        linkTitle.setVisibility(View.INVISIBLE);
        linkProgress.setVisibility(View.INVISIBLE);
        switch (state) {
            case LBT_LINK:
                linkTitle.setVisibility(View.VISIBLE);
                break;
            case LBT_CHECK:
                linkCheckbox.setVisibility(View.VISIBLE);
                break;
            case LBT_LOADER:
                linkProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the keyboard.
     */
    private void hideKeyboard() {
        // Closes the keyboard only when a focused view with a window token exists. The guide is
        // reset in every case.
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                IBinder binder = currentFocusedView.getWindowToken();
                if (binder != null) {
                    inputManager.hideSoftInputFromWindow(binder, 0);
                }
            }
        }
        resetGuide();
    }

    /**
     * Disables the input by showing a semi-transparent view that captures all the clicks when
     * the UI is in a "loading" state and can't accept any more input from the user.
     */
    private void blockInput() {
        // At half alpha the blocker dims the form, and being clickable it catches taps meant for
        // the views beneath. Those taps only close the keyboard.
        inputBlocker.setAlpha(0.5f);
        inputBlocker.setClickable(true);
        inputBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    /**
     * Restores the interaction with the layout.
     */
    private void unblockInput() {
        // The reverse of blockInput: transparent, no listener, not clickable, so taps reach the
        // form again.
        inputBlocker.setAlpha(0.0f);
        inputBlocker.setOnClickListener(null);
        inputBlocker.setClickable(false);
    }

    /**
     * Attempts to implicitly link the card.
     */
    private void submitLink() {
        // Relies on the form having passed isFormValid, since the button is clickable only then.
        // The number is normalized, the country code comes from the picked name or the fixed
        // country, and the expiry text is split into a month and an expanded year. Weak references
        // let the activity be collected if it is destroyed while the request runs.
        String cardNumber = CardNumberValidator.normalize(cardNumberInput.getText().toString());
        String countryTitle = countryItem.getText().toString();
        String countryCode;
        if (linkSettings.getCountry() == null) {
            countryCode = Countries.codeForName(countryTitle);
        } else {
            countryCode = Countries.codeOf(linkSettings.getCountry());
        }
        String expiryDate = expiryInput.getText().toString();
        int expiryMonth = ExpiryDateUtils.parseMonth(ExpiryDateUtils.extractMonth(expiryDate));
        int expiryYear = ExpiryDateUtils.parseYear(ExpiryDateUtils.expandYear(ExpiryDateUtils.extractYear(expiryDate)));
        WeakReference<LinkCallback> responseCallback = new WeakReference<>(this);
        WeakReference<AppCompatActivity> activity = new WeakReference<>(this);
        linkCardRequester.linkCard(cardNumber, expiryMonth, expiryYear, countryCode, responseCallback, activity);
    }

    @Override
    public void onLinkSuccess(final LinkResult result) {
        // Shows a toast and the check mark, then after 1000 ms hands the result to the listener,
        // which finishes the activity. Input stays blocked in the meantime.
        Toast.makeText(EnterCardDetailsActivity.this, "Card linked", Toast.LENGTH_SHORT).show();
        setLinkState(LinkButtonState.LBT_CHECK);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                linkResultListener.onLinkResult(result);
            }
        }, 1000);
    }

    @Override
    public void onLinkFailure(final String errorMessage) {
        // After 1000 ms the button is disabled, input is unblocked and the title returns. The
        // button stays disabled until the next form change calls updateLinkButton.
        Toast.makeText(EnterCardDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setLinkEnabled(false);
                unblockInput();
                setLinkState(LinkButtonState.LBT_LINK);
            }
        }, 1000);
    }

    /**
     * Number and expiry are null until first edited. tosAccepted starts false and is mirrored in
     * the checkbox tag.
     */
    private class FormState {
        private CharSequence cardNumber;
        private Editable expiryDate;
        private Boolean tosAccepted = false;
    }

}

/*
 * Shows the user's travel cards as a scrolling list, each card with its own nested list of product
 * lines, plus one trailing row for adding a card or opening the shop. On creation it first fetches
 * the consumer through AppSession and then loads cards from the travel card store. It loads them
 * again on every resume and after a card is put into use. One progress dialog, held in
 * mProgressDialog, is shown by each request and dismissed by whichever callback finishes first,
 * through showList or handleUseResult. Stopping the screen sends a delayed "RELOAD_WEBSHOP"
 * broadcast.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import app.dialog.ProgressDialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.ErrorHandler;
import app.helper.FormatUtils;
import app.helper.LanguageHelper;
import app.helper.CurrencySymbols;
import app.helper.StatusBarColorHelper;

import session.AppSession;

import callback.ApiResponseCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

import shop.model.ApiResponse;

import util.Clock;

import broadcast.BroadcastSender;

/**
 * Activity containing the list of user's cards.
 */
public class TravelcardListActivity extends AppCompatActivity {

    /**
     * Single adapter for the whole activity; onCardsLoaded swaps its JSON array, and showList
     * reads that array directly to decide on the fade-in.
     */
    private final CardAdapter cardAdapter = new CardAdapter();
    private RecyclerView mCardList;
    /**
     * Null whenever no progress dialog is on screen; showProgressDialog only creates one while
     * this is null, so overlapping loads share a single dialog.
     */
    private androidx.fragment.app.DialogFragment mProgressDialog;

    /**
     * Wraps the base context before any resources are read, so layouts and strings inflated here
     * use the language applied by LanguageHelper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.applyCurrentLanguage(newBase));
    }

    private void attachAdapter(RecyclerView recyclerView) {
        recyclerView.setAdapter(cardAdapter);
    }

    /**
     * Opens TravelcardDetailActivity with one card id as the "SELECTED_CARD_ID" extra. The adapter
     * also creates it with the literal id "ADD_CARD" for the add row, and with an empty id when a
     * row holds no card and no card types exist.
     */
    private static class CardClickListener implements View.OnClickListener {

        private final String mCardId;

        CardClickListener(String id) {
            mCardId = id;
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            Intent intent = new Intent(context, TravelcardDetailActivity.class);
            intent.putExtra("SELECTED_CARD_ID", mCardId);
            context.startActivity(intent);
        }
    }

    /**
     * Non-static so its callback can reach the activity's dialog, fragment manager and loadCards;
     * each instance carries the name, number and type of the card bound to one row.
     */
    private class UseCardClickListener implements View.OnClickListener {

        private final String mName;
        private final String mNumber;
        private final String mType;

        UseCardClickListener(String name, String number, String type) {
            mName = name;
            mNumber = number;
            mType = type;
        }

        /**
         * Completion callback for useCard. The ok flag is not read: a non-null response is treated
         * as an error and shown, and only a null response reloads the list so the newly used card
         * can be shown first.
         */
        final private void handleUseResult(boolean ok, ApiResponse response) {
            dismissProgressDialog();
            if (response != null) {
                ErrorHandler.showErrorDialog(getSupportFragmentManager(), TravelcardListActivity.this, response);
            }
            else loadCards();
        }

        @Override
        public void onClick(View view) {
            // The dialog goes up before the asynchronous call, and handleUseResult dismisses it in
            // both outcomes.
            showProgressDialog();
            AppSession.getInstance().getTravelCardStore().useCard(mName, mNumber, mType, this::handleUseResult);
        }
    }

    /**
     * Clearing the field after dismissing lets the next showProgressDialog call create a fresh
     * dialog; with no dialog shown this only resets the field.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_travelcard_list);
        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);

        mCardList = findViewById(R.id.travelcard_list);
        mCardList.setLayoutManager(new LinearLayoutManager(this));
        attachAdapter(mCardList);

        final LinearLayout helpButton = findViewById(R.id.help_button);
        // The layout may lack a help button, so it is only revealed and wired when found.
        if (helpButton != null) {
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(this::openHelp);
        }

        // so let's load cards
        requestProgress();
        // Fetches the consumer before the first card load; both callbacks end the progress state
        // through showList, and only the success path goes on to loadCards. Since onResume also
        // calls loadCards after onCreate, the first visit issues two card loads.
        AppSession.getInstance().consumerGet(
            new ApiResponseCallback() {
                @Override
                public boolean onSuccess(ApiResponse response) {
                    showList();
                    // Error code 64 still arrives as a success: its dialog is shown, but the cards
                    // are loaded anyway.
                    if (response.getErrorCode() == 64) {
                        ErrorHandler.showErrorDialog(getSupportFragmentManager(), TravelcardListActivity.this, response);
                    }
                    loadCards();
                    return false;
                }
                @Override
                public boolean onError(ApiResponse response) {
                    ErrorHandler.showErrorDialog(getSupportFragmentManager(), TravelcardListActivity.this, response);
                    showList();
                    return false;
                }
            },
            new HashMap<>(),
            "force_skip_cache",
            false
        );
    }

    /**
     * Reloading on every resume refreshes the list when returning from the detail, add or help
     * screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCards();
    }

    /**
     * Starts or keeps the progress dialog and asks the store for cards; the result arrives in
     * onCardsLoaded.
     */
    private void loadCards() {
        requestProgress();
        AppSession.getInstance().getTravelCardStore().loadCards(this::onCardsLoaded);
    }

    /**
     * Handles the store result. The dialog is dismissed and the list revealed first, and an error
     * response is shown. The adapter then takes the array even when an error was reported, so a
     * null array leaves only the add row.
     */
    private void onCardsLoaded(JSONArray cards, ApiResponse response) {

        // showList runs before setCards, so on the first load the adapter still holds null and the
        // fade-in plays; later reloads that already have cards skip it.
        showList();

        if (response != null) {
            ErrorHandler.showErrorDialog(getSupportFragmentManager(), this, response);
        }

        cardAdapter.setCards(cards);
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Opens help.
     *
     * @param view  View that was clicked.
     */
    private void openHelp(View view) {

        Intent intent = new Intent(this, HelpActivity.class);
        // SINGLE_TOP reuses a HelpActivity already at the top of the stack instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("HELP_TOPIC", "travelcard");
        startActivity(intent);
    }

    /**
     * Binds each card from the JSON array to a row and appends one extra row past the end for
     * adding a card.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

        /**
         * Null until the first onCardsLoaded call; while null the adapter still reports one row,
         * the add row.
         */
        private JSONArray cards = null;

        public class CardViewHolder extends RecyclerView.ViewHolder {

            final View rootView;
            final TableLayout cardDataTable;
            final TextView cardNumberText;
            final TextView cardTypeText;
            final TextView descriptionText;
            final TextView nameLabel;
            final TextView timeLabel;
            final TextView timeText;
            final TextView valueLabel;
            final TextView valueText;
            final Button addCardButton;
            final Button shopLinkButton;
            final TableRow timeRow;
            final TableRow valueRow;
            final TextView selectedText;
            final TextView useButton;
            final View editDetailsView;
            final View separatorView;
            final RecyclerView cardLines;
            public JSONObject card;
            String cardId = "";

            public CardViewHolder(View view) {

                super(view);
                rootView             = view;
                cardDataTable        = view.findViewById(R.id.card_data_table);
                cardNumberText       = view.findViewById(R.id.card_number);
                cardTypeText         = view.findViewById(R.id.card_type);
                descriptionText      = view.findViewById(R.id.card_description);
                nameLabel            = view.findViewById(R.id.card_name_label);
                timeLabel            = view.findViewById(R.id.card_time_label);
                timeText             = view.findViewById(R.id.card_time_text);
                valueLabel           = view.findViewById(R.id.card_value_label);
                valueText            = view.findViewById(R.id.card_value_text);
                addCardButton        = view.findViewById(R.id.add_new_card);
                shopLinkButton       = view.findViewById(R.id.shop_link_button);
                timeRow              = view.findViewById(R.id.card_time_row);
                valueRow             = view.findViewById(R.id.card_value_row);
                selectedText         = view.findViewById(R.id.selected_text);
                useButton            = view.findViewById(R.id.use_button);
                editDetailsView      = view.findViewById(R.id.edit_details);
                separatorView        = view.findViewById(R.id.separator);
                cardLines            = view.findViewById(R.id.card_lines);
            }
        }

        /**
         * Rows are recycled, so each branch sets the visibility of the views it uses instead of
         * relying on inflated defaults. With two cards, positions 0 and 1 bind card data, and
         * position 2 finds no card and becomes the add row.
         */
        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {

            // Positions at or past the array length, and entries that are not objects, yield null
            // and fall into the add-row branch.
            JSONObject card = cards != null && cards.length() > position
                ? cards.optJSONObject(position)
                : null;

            String id = "";

            if (card != null) {

                // we bind card data to to UI elements

                holder.card = card;
                id = card.optString("id");

                // The display name comes from the store, looked up by card id; an empty result
                // falls back to the default name string below.
                String cardName = AppSession.getInstance().getTravelCardStore().getCardName(card.optString("id"));
                String cardNumber = card.optString("number", "");
                String cardType = card.optString("type", "");
                String cardDescription = card.optString("description", "");

                holder.cardTypeText.setText(FormatUtils.lookupCardType(cardType, TravelcardListActivity.this));

                if (cardName.length() == 0) {
                    cardName = getResources().getString(R.string.default_travelcard_name);
                }

                holder.nameLabel.setText(cardName);
                holder.cardId = id;
                holder.cardNumberText.setText(cardNumber);
                holder.descriptionText.setText(cardDescription);

                holder.separatorView.setVisibility(View.VISIBLE);
                holder.cardDataTable.setVisibility(View.VISIBLE);
                holder.addCardButton.setVisibility(View.GONE);
                holder.shopLinkButton.setVisibility(View.GONE);

                // if it's the first, it's active and we don't draw the "Use" button.
                if (position == 0) {
                    holder.selectedText.setVisibility(View.VISIBLE);
                    holder.useButton.setVisibility(View.GONE);
                }
                else {
                    holder.selectedText.setVisibility(View.GONE);
                    holder.useButton.setVisibility(View.VISIBLE);
                }

                // if card number is empty, we don't offer button to use it
                if (cardNumber.length() == 0) {
                    holder.useButton.setVisibility(View.GONE);
                }
                else {
                    // The listener captures the possibly defaulted display name, so useCard
                    // receives the default string when the store has no name.
                    UseCardClickListener listener = new UseCardClickListener(cardName, cardNumber, cardType);
                    holder.useButton.setOnClickListener(listener);
                }

                // An empty description hides the view and also clears its text, so a recycled row
                // does not keep another card's description.
                if (cardDescription.length() == 0) {
                    holder.descriptionText.setVisibility(View.GONE);
                    holder.descriptionText.setText("");
                }
                else {
                    holder.descriptionText.setVisibility(View.VISIBLE);
                }

                // product is an array of JSON product infos

                LinearLayoutManager llm = new LinearLayoutManager(
                    mCardList.getContext(),
                    RecyclerView.VERTICAL,
                    false
                );
                // Each bind builds a fresh layout manager and line adapter for the nested list,
                // fed by the card's "product" array; a missing array gives the nested adapter zero
                // rows.
                holder.cardLines.setLayoutManager(llm);
                holder.cardLines.setHasFixedSize(true);
                TravelcardLineAdapter adapter = new TravelcardLineAdapter();
                adapter.lines = card.optJSONArray("product");
                holder.cardLines.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            else {

                holder.card = null;
                ArrayList<String> cardTypes = AppSession.getInstance().getTravelCardStore().getCardTypes();

                holder.cardDataTable.setVisibility(View.GONE);

                // The add and shop buttons are only revealed when the store reports at least one
                // card type; otherwise id stays empty.
                if (cardTypes != null && cardTypes.size() > 0) {
                    // the extra last row offers adding a new card
                    id = holder.cardId = "ADD_CARD";
                    holder.addCardButton.setVisibility(View.VISIBLE);
                    holder.shopLinkButton.setVisibility(View.VISIBLE);
                    holder.separatorView.setVisibility(View.GONE);
                }
            }

            // Listeners are reattached on every bind, so a recycled row opens the details of the
            // card now bound to it.
            holder.editDetailsView.setOnClickListener(new CardClickListener(id));
            // The add button always opens the add flow with the fixed "ADD_CARD" id, whatever card
            // the row holds.
            holder.addCardButton.setOnClickListener(new CardClickListener("ADD_CARD"));
            holder.shopLinkButton.setOnClickListener(this::openTopUp);
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View holderView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_travelcard,
                parent, false
            );
            return new CardViewHolder(holderView);
        }

        /**
         * One more than the card count, for the trailing add row; with a null array there is just
         * that row.
         */
        @Override
        public int getItemCount() {
            return cards != null ? cards.length() + 1 : 1;
        }

        void setCards(JSONArray cards) {
            this.cards = cards;
        }

        /**
         * The shop button restarts MainActivity through openMainActivity; the clicked view is not
         * used.
         */
        private void openTopUp(View view) {
            openMainActivity();
        }

    }

    /**
     * Lists the product lines of one card, each either a validity time range or a stored value,
     * with an optional description under it.
     */
    public class TravelcardLineAdapter extends RecyclerView.Adapter<TravelcardLineAdapter.TravelcardLineViewHolder> {

        public class TravelcardLineViewHolder extends RecyclerView.ViewHolder {

            public final View rootView;
            final TextView timeLabel;
            final TextView timeText;
            final TextView valueLabel;
            final TextView valueText;
            final TableRow timeRow;
            final TableRow valueRow;
            final TextView selectedText;
            final View separator;
            final TextView description;

            TravelcardLineViewHolder(View lineView) {

                super(lineView);

                rootView              = lineView;
                timeLabel             = lineView.findViewById(R.id.card_time_label);
                timeText              = lineView.findViewById(R.id.card_time_text);
                valueLabel            = lineView.findViewById(R.id.card_value_label);
                valueText             = lineView.findViewById(R.id.card_value_text);
                timeRow               = lineView.findViewById(R.id.card_time_row);
                valueRow              = lineView.findViewById(R.id.card_value_row);
                selectedText          = lineView.findViewById(R.id.selected_text);
                separator             = lineView.findViewById(R.id.separator);
                description           = lineView.findViewById(R.id.card_description);
            }
        }

        /**
         * Set directly by CardAdapter before the adapter is attached; null means zero rows.
         */
        private JSONArray lines = null;

        /**
         * Reads "value" and "currency" from the line object, rounds half-up to two decimals, and
         * formats the number in the app locale with the currency symbol appended after a space.
         * For "12.345" the number becomes 12.35 and is printed with two decimals. A null object,
         * an empty value or an unparsable value gives an empty string, which makes the caller hide
         * the value row.
         */
        private String formatPrice(JSONObject price) {

            String priceText = "";

            if (price == null) {
                return priceText;
            }

            String value = price.optString("value", "");
            String currency = price.optString("currency", "");

            if (value.length() == 0) {
                return priceText;
            }

            try {

                double dValue = Double.parseDouble(value);

                CurrencySymbols cs = new CurrencySymbols();
                BigDecimal bd = BigDecimal.valueOf(dValue).setScale(2, RoundingMode.HALF_UP);
                dValue = bd.doubleValue();

                priceText = String.format(FormatUtils.getLocale(TravelcardListActivity.this), "%.2f", dValue)
                        + " " + cs.getCurrencySymbol(currency);
            }
            catch(Exception e) {
                Log.e("TravelcardListActivity", "error in price", e);
                priceText = "";
            }

            return priceText;
        }

        /**
         * Writes "from - to" as days into target. If either side is missing, only the other is
         * written, without the dash; a null range leaves the target's text unchanged.
         */
        private void showTimeRange(JSONObject timeRange, TextView target) {

            if (timeRange == null) {
                return;
            }

            String timeText = "";
            String from = timeRange.optString("from", "");
            String to = timeRange.optString("to", "");
            Calendar calendar = null;

            if (from != null && from.length() > 0) {
                long ms = Clock.getInstance().parseTime(from);
                timeText = FormatUtils.formatDay(TravelcardListActivity.this, ms);
            }
            if (to != null && to.length() > 0) {

                if (timeText.length() > 0) {
                    timeText += " - ";
                }

                long ms = Clock.getInstance().parseTime(to);
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(ms);
                long realms = 0;

                // an end time before noon is shown as the previous day
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                    // Twelve hours in milliseconds. An end at 03:00 on the 15th becomes 15:00 on
                    // the 14th, which formatDay shows as the 14th; the hour is read in the
                    // device's default time zone.
                    realms = 12 * 60 * 60 * 1000;
                    ms = ms - realms;
                }

                timeText += FormatUtils.formatDay(TravelcardListActivity.this, ms);
            }

            target.setText(timeText);
        }

        /**
         * All optional rows are hidden first because line holders are recycled; only the row
         * matching this line's type is shown again.
         */
        @Override
        public void onBindViewHolder(TravelcardLineViewHolder holder, int position) {

            holder.timeRow.setVisibility(View.GONE);
            holder.valueRow.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);

            if (lines == null) {
                return;
            }

            JSONObject line = lines.optJSONObject(position);

            if (line == null) {
                return;
            }

            String type = line.optString("type", "");

            if (null != type) {

                // Types other than "time" and "value" show no data row, only a description if one
                // is present.
                if (type.equals("time")) {

                    JSONObject timeRange = line.optJSONObject("time");
                    showTimeRange(timeRange, holder.timeText);
                    holder.timeRow.setVisibility(View.VISIBLE);
                }
                else if (type.equals("value")) {

                    // The whole line object is passed, since value and currency sit directly on
                    // the line.
                    String price = formatPrice(line);
                    holder.valueText.setText(price);
                    if (price.isEmpty()) {
                        holder.valueRow.setVisibility(View.GONE);
                    }
                    else {
                        holder.valueRow.setVisibility(View.VISIBLE);
                    }
                }
            }

            String description = line.optString("description", "");

            if (description != null) {
                if (description.length() > 0) {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(description);
                }
            }
        }

        @Override
        public TravelcardLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View holderView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item_travelcard_line,
                parent, false
            );
            return new TravelcardLineViewHolder(holderView);
        }

        @Override
        public int getItemCount() {
            return lines == null ? 0 : lines.length();
        }
    }

    /**
     * The reload broadcast is sent 200 ms after the stop, on the main looper, not during onStop
     * itself.
     */
    @Override
    public void onStop() {

        super.onStop();

        final Runnable r = this::sendReloadBroadcast;

        new Handler(Looper.getMainLooper()).postDelayed(r, 200);


    }

    /**
     * Sends the "RELOAD_WEBSHOP" action through the app's BroadcastSender.
     */
    private void sendReloadBroadcast() {

        Intent intent = new Intent("RELOAD_WEBSHOP");
        BroadcastSender.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Shows progress dialog, if not shown
     */
    public void showProgressDialog() {

        // Keeps several loads that start before the first one finishes from stacking dialogs.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.showProgress(getSupportFragmentManager());
        }
    }

    private void requestProgress() {
        showProgressDialog();
    }

    /**
     * Dismisses the progress dialog and makes the list visible; the fade-in only plays while the
     * adapter holds no cards.
     */
    private void showList() {

        dismissProgressDialog();

        if (cardAdapter.cards == null || cardAdapter.cards.length() == 0) {
            Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            mCardList.startAnimation(fadeIn);
        }
        mCardList.setVisibility(View.VISIBLE);
    }

    private void openMainActivity() {

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("FAST_LOGIN", true);
        i.putExtra("RELOAD_TRANSACTIONS", true);
        // NEW_TASK together with CLEAR_TASK clears the existing task, including this activity, so
        // MainActivity starts as the root of a new task.
        i.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(i);
    }


}

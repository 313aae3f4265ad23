/*
 * draw is the single rendering path: onCreateView, setCatalog, refresh and refreshView all call
 * it. Each call rebuilds one row per ticket that BoughtProduct.activeProducts returns for the
 * current catalog. The host may set the catalog before the view exists; draw then does nothing,
 * and onCreateView draws whatever was stored. getFirstProduct uses the same filter, so it matches
 * the top row shown. A single UrlImageLoader, created with the view, serves the images and text
 * items of every row.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.helper.FormatUtils;
import app.helper.UrlImageLoader;
import base.BaseFragment;
import broadcast.BroadcastSender;
import display.DisplayItem;
import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.RePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayImageLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;
import shop.model.BoughtProduct;
import shop.model.Catalog;

/**
 * The tickets tab of the main screen: the user's tickets that are valid now, each with its name,
 * its end and the display items of its "payment_display"; a tap on one opens its history
 * (RePurchaseActivity). Without tickets, a button leads to the shop (the RefreshCallback).
 * Shown by the host with refresh(true, ...), the tab asks the host for the tickets again with the
 * broadcast ACTION_ON_REFRESH_TICKET.
 */
public class ProductsListFragment extends BaseFragment {
    /**
     * The broadcast carries ProductsListFragment.CACHE_POLICY_ID set to "force_skip_cache" as an
     * extra.
     */
    public static final String ACTION_ON_REFRESH_TICKET = "ProductsListFragment.ACTION_ON_REFRESH_TICKET";
    /**
     * refresh's reason when the host has just set new tickets: they are only drawn.
     */
    public static final int REASON_NEW_DATA = 3;

    /**
     * This is the catalog the host last set; it is kept even while no view exists, so the next
     * draw can use it.
     */
    private Catalog catalog;
    private LinearLayout list;
    private View emptyView;
    private UrlImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_list, container, false);
        list = view.findViewById(R.id.products_list);
        emptyView = view.findViewById(R.id.products_empty);
        // The empty state's shop button hands off to the host's refresh callback; without a
        // callback the tap does nothing.
        view.findViewById(R.id.products_shop_button).setOnClickListener(v -> {
            if (getRefreshCallback() != null) {
                getRefreshCallback().onRefresh();
            }
        });
        // The loader is created before the first draw because showDisplayItems hands it to every
        // image and text item.
        imageLoader = UrlImageLoader.create(requireContext());
        // This draws any catalog the host set before the view existed.
        draw();
        return view;
    }

    @Override
    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
        draw();
    }

    @Override
    public BoughtProduct getFirstProduct() {
        ArrayList<BoughtProduct> products = BoughtProduct.activeProducts(catalog);
        // This returns the first row's ticket, or null when none are valid now.
        return products.isEmpty() ? null : products.get(0);
    }

    @Override
    public void refresh(boolean reload, int reason) {
        draw();
        // Example: refresh(true, REASON_NEW_DATA) only redraws. refresh(true, 1) redraws, then
        // asks the host to reload while skipping the cache. refresh(false, any reason) only
        // redraws. A detached fragment, with no context, sends nothing.
        if (reload && reason != REASON_NEW_DATA && getContext() != null) {
            Intent intent = new Intent(ACTION_ON_REFRESH_TICKET);
            intent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache");
            BroadcastSender.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void refreshView() {
        draw();
    }

    private void draw() {
        // Before onCreateView has run, list is null, so a new catalog is only stored until the
        // view is created.
        if (list == null) {
            return;
        }
        // Rows are rebuilt from scratch, so tickets that are no longer valid disappear and no row
        // is duplicated.
        list.removeAllViews();
        ArrayList<BoughtProduct> products = BoughtProduct.activeProducts(catalog);
        emptyView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (BoughtProduct product : products) {
            // Inflating against the list without attaching it applies the row's layout params; the
            // row is added once it is filled.
            View row = inflater.inflate(R.layout.list_item_bought_product, list, false);
            ((TextView) row.findViewById(R.id.bought_product_name)).setText(product.getName());
            ((TextView) row.findViewById(R.id.bought_product_valid_to)).setText(
                    getString(R.string.products_valid_until, FormatUtils.formatDate(requireContext(), product.getEndTime())));
            showDisplayItems(row.findViewById(R.id.bought_product_display), product, inflater);
            // Each listener captures its own row's product.
            row.setOnClickListener(v -> openHistory(product));
            list.addView(row);
        }
    }

    /**
     * The ticket's "payment_display" items, inflated and bound as the purchase screen does;
     * entries of other types are left out.
     */
    private void showDisplayItems(LinearLayout layout, BoughtProduct product, LayoutInflater inflater) {
        JSONObject json = product.getJson();
        JSONArray array = json != null ? json.optJSONArray("payment_display") : null;
        // A ticket without a payment_display array gets no items.
        for (int j = 0; array != null && j < array.length(); j++) {
            JSONObject item = array.optJSONObject(j);
            if (item == null) {
                continue;
            }
            View view = null;
            // The "" default routes an entry with no type, like any unknown type, past every case,
            // leaving view null so nothing is added.
            switch (item.optString("type", "")) {
                case "image":
                    view = inflater.inflate(R.layout.display_image, layout, false);
                    ((DisplayImageLayout) view).applyConfig(item, imageLoader, null);
                    break;
                case "text":
                    view = inflater.inflate(R.layout.display_text, layout, false);
                    ((DisplayTextLayout) view).bindItem(item, product, imageLoader, null);
                    break;
                case "line":
                    view = inflater.inflate(R.layout.display_line, layout, false);
                    break;
            }
            if (view != null) {
                layout.addView(view);
                ((DisplayItem) view).show();
            }
        }
    }

    private void openHistory(BoughtProduct product) {
        Intent intent = new Intent(getActivity(), RePurchaseActivity.class);
        // A ticket without an order sends an empty TRANSACTION_ID rather than leaving the extra
        // out.
        intent.putExtra("TRANSACTION_ID", product.getOrder() != null ? product.getOrder().getId() : "");
        intent.putExtra("PRODUCT", product);
        startActivity(intent);
    }
}

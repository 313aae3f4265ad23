/*
 * Fills the product views from a JSON product that may arrive before or after the view exists.
 * setProduct stores the product, and show draws it once the views are there; onCreateView calls
 * show again for a product set earlier. The buy button passes the product to ShopDetailActivity as
 * a JSON string under the "Product" extra.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.helper.FormatUtils;
import app.helper.PaymentDisplayMaps;

import net.payiq.korsisaari.R;
import net.valdeza.turunjoukkoliikenne.activities.ShopDetailActivity;

import org.json.JSONObject;

import util.CategoryRepository;

/**
 * A shop product's name, price and description; buying it opens the product's purchase screen
 * (ShopDetailActivity).
 */
public class ShopProductDetailsFragment extends Fragment {
    private JSONObject product;
    private TextView nameText;
    private TextView priceText;
    private TextView descriptionText;
    private Button buyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_product_details, container, false);
        nameText = view.findViewById(R.id.productName);
        priceText = view.findViewById(R.id.productPrice);
        descriptionText = view.findViewById(R.id.productDescription);
        buyButton = view.findViewById(R.id.productBuyButton);
        buyButton.setOnClickListener(this::onBuyClick);
        show();
        return view;
    }

    /**
     * Shows the product; null (no product) leaves the screen empty, without a buy button.
     */
    public void setProduct(JSONObject product) {
        this.product = product;
        show();
    }

    private void show() {
        // The views are not created yet; onCreateView calls show again.
        if (nameText == null) {
            return;
        }
        buyButton.setVisibility(product != null ? View.VISIBLE : View.GONE);
        if (product == null) {
            return;
        }
        PaymentDisplayMaps.setFormattedText(product.optString("name", ""), nameText);
        PaymentDisplayMaps.setFormattedText(CategoryRepository.getDescriptionText(product), descriptionText);
        String price = CategoryRepository.getPrice(product);
        // An empty price leaves the field blank instead of being formatted with the currency.
        priceText.setText(price.isEmpty() ? "" : FormatUtils.formatPrice(price, CategoryRepository.getCurrency(product)));
        // Shown but disabled unless the product is marked buyable; a missing flag counts as not
        // buyable.
        buyButton.setEnabled(product.optBoolean("buyable", false));
    }

    private void onBuyClick(View view) {
        Intent intent = new Intent(requireContext(), ShopDetailActivity.class);
        // Sent as a string, from which the activity can rebuild the JSON.
        intent.putExtra("Product", product.toString());
        startActivity(intent);
    }
}

/*
 * Inflates the order wizard layout and sets the status bar colour; no other logic runs in this
 * activity.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.StatusBarColorHelper;

import net.payiq.korsisaari.R;

public class OrderWizardActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_wizard);

        StatusBarColorHelper.setStatusBarColor(this, R.color.statusBarColor);
    }
}

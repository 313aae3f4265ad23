package net.valdeza.turunjoukkoliikenne.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import net.payiq.korsisaari.R;

/**
 * Row of the pick-up time list: one button that shows the time and picks it.
 */
public class PickUpTimeLayout extends LinearLayout {
    private Button selectBtn;

    public PickUpTimeLayout(Context context) {
        super(context);
    }

    public PickUpTimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectBtn = findViewById(R.id.selectBtn);
    }

    public void setTime(String time) {
        selectBtn.setText(time);
    }
}

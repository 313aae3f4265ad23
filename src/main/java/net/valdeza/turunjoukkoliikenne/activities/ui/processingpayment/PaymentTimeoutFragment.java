/*
 * Shows a waiting screen with a title and a cancel button, and passes the cancel click to a
 * listener that the host sets. The title comes from the constructor, or from a "title" argument
 * when the constructor gave none.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.payiq.korsisaari.R;

public class PaymentTimeoutFragment extends Fragment {
    /**
     * When empty, the layout's own title text is kept.
     */
    private String title="";
    private CancelListener cancelListener=null;
    public interface CancelListener {
        void onCancel();
    }

    public PaymentTimeoutFragment() {
        // Required empty public constructor
    }
    public PaymentTimeoutFragment(String title) {
        this.title=title;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void onCancelClicked(View v) {
        if (cancelListener!=null) {
            cancelListener.onCancel();
        }
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when the constructor gave no title, as when the framework
        // recreates the fragment through the empty constructor.
        if (getArguments()!=null && title.isEmpty()) {
            title = getArguments().getString("title","");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_cancel_payment_timeout, container, false);
        TextView titleText = v.findViewById(R.id.timeouttitle);
        if (!title.isEmpty()) {
            titleText.setText(title);
        }
        v.findViewById(R.id.cancelButton).setOnClickListener(view -> onCancelClicked(view));
        return v;
    }
}

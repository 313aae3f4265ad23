package fragment;

import android.location.Address;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import callback.AddressCallback;
import net.payiq.korsisaari.R;

/**
 * The trip wizard's time step: it shows the trip's start and destination and lets the user set the
 * day and time of the pickup. Search tells the time listener the time (epoch ms, local time) and
 * then asks for the search step; the start and destination buttons ask for their steps. While the
 * wizard searches the step shows loading; when no ride is found it shows why and can search again.
 */
public class TravelOrderSearchFragment extends Fragment implements AddressCallback {
    public interface StepListener {
        void onStep(int step);
    }

    public interface TimeListener {
        void onTime(long time);
    }

    /** The step a button asks for when it asks for none. */
    protected static final int NO_STEP = -1;
    /** The steps asked for by the start button, the destination button and search. */
    protected int fromStep = 0;
    protected int toStep = 1;
    protected int searchStep = 3;

    private StepListener stepListener;
    private TimeListener timeListener;
    private Address fromAddress;
    private Address toAddress;
    private TextView fromView;
    private TextView toView;
    private TextView errorView;
    private View progress;
    private Button searchButton;
    private DatePicker datePicker;
    private TimePicker timePicker;

    public static TravelOrderSearchFragment newInstance() {
        return new TravelOrderSearchFragment();
    }

    public void setStepListener(StepListener listener) {
        stepListener = listener;
    }

    public void setTimeListener(TimeListener listener) {
        timeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_travel_order_search, container, false);
        fromView = view.findViewById(R.id.fromPlace);
        toView = view.findViewById(R.id.toPlace);
        errorView = view.findViewById(R.id.errorText);
        progress = view.findViewById(R.id.progress);
        datePicker = view.findViewById(R.id.datePicker);
        // no pickups in past days
        datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
        timePicker = view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(inflater.getContext()));
        view.findViewById(R.id.btnSelectFrom).setOnClickListener(v -> askStep(fromStep));
        view.findViewById(R.id.btnSelectTo).setOnClickListener(v -> askStep(toStep));
        searchButton = view.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(v -> onSearchClicked());
        showAddresses();
        return view;
    }

    /**
     * The step comes back ready to search, also after a search that moved the wizard on.
     */
    @Override
    public void onResume() {
        super.onResume();
        progress.setVisibility(View.GONE);
        searchButton.setEnabled(true);
    }

    @SuppressWarnings("deprecation") // getCurrentHour/Minute: the app runs from API 21
    private void onSearchClicked() {
        Calendar time = Calendar.getInstance();
        time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        time.set(Calendar.MILLISECOND, 0);
        if (timeListener != null) {
            timeListener.onTime(time.getTimeInMillis());
        }
        askStep(searchStep);
    }

    private void askStep(int step) {
        if (step != NO_STEP && stepListener != null) {
            stepListener.onStep(step);
        }
    }

    public void showLoading() {
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            searchButton.setEnabled(false);
        }
    }

    public void showError(String message) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
            searchButton.setEnabled(true);
        }
    }

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        if (fromView != null) {
            showAddresses();
        }
    }

    private void showAddresses() {
        fromView.setText(fromAddress != null ? fromAddress.getAddressLine(0) : "");
        toView.setText(toAddress != null ? toAddress.getAddressLine(0) : "");
    }
}

package app.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import net.payiq.korsisaari.R;

/**
 * Dialog fragment that shows a date picker and reports the chosen day to a DateListener.
 */
public class DatePickerFragment extends DialogFragment {
    private DateListener dateListener;

    public interface DateListener {
        void onDateSelected(Calendar date);
    }

    /**
     * Creates a date picker dialog that starts at the current date.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

       // Calendar.MONTH is zero-based and DatePickerDialog takes a zero-based month too, so it
       // passes through unchanged.
       return new DatePickerDialog(getActivity(),R.style.MaterialDatePickerTheme, new DateSetHandler(), year, month, day);
    }

    public void setDateListener(DateListener listener)
    {
        dateListener = listener;
    }

    class DateSetHandler implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Pass the date chosen by the user to the listener
            Calendar c = Calendar.getInstance();
            // set(year, month, day) keeps the hour, minute and second from getInstance(), so the
            // Calendar handed on carries the time of selection, not midnight.
            c.set(year, month, day);
            // With no listener set, the selection is dropped.
            if ( dateListener != null )
                dateListener.onDateSelected(c);
        }
    }
}

/*
 * Shows a date picker that opens on today's month and day with the year set 18 years back, and
 * passes the chosen date on to the listener given through setListener; with no listener set, the
 * pick is dropped.
 */
package com.seldato.general;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog.OnDateSetListener dateSetListener;


    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Default to the current date minus 18 years
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Only the year is shifted, so the dialog opens on today's month and day.
        year -= 18;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based, as from Calendar, and is passed on unchanged.
        if (dateSetListener != null)
            dateSetListener.onDateSet(view, year, month, day);
    }


    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.dateSetListener = listener;
    }

}

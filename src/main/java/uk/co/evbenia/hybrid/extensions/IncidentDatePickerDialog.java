package uk.co.evbenia.hybrid.extensions;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker for the claim's incident date. The caller limits it to past dates through
 * getDatePicker().setMaxDate.
 */
public class IncidentDatePickerDialog extends DatePickerDialog {

    public IncidentDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }
}

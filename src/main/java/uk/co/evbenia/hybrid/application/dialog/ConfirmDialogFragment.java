package uk.co.evbenia.hybrid.application.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a titled message with a positive button and an optional negative button, and reports
 * clicks to the host activity through ConfirmDialogListener.
 */
public class ConfirmDialogFragment extends DialogFragment {

   // Use this instance of the interface to deliver action events
   ConfirmDialogListener listener;

   Context context;


   String title, message, positiveLabel, negativeLabel;

   /**
    * Used by the system to recreate the dialog, for example after a rotation. onAttach then takes
    * the texts back from the arguments and the context from the host.
    */
   public ConfirmDialogFragment() {
   }

   /**
    * The texts are kept in fields as passed, and in the arguments for a recreated dialog. An empty
    * negativeLabel hides the negative button.
    */
   public ConfirmDialogFragment(Context context, String title, String message, String positiveLabel, String negativeLabel) {
      this.context = context;
      this.title = title;
      this.message = message;
      this.positiveLabel = positiveLabel;
      this.negativeLabel = negativeLabel;

      Bundle args = new Bundle();
      args.putStringArray("texts", new String[] {title, message, positiveLabel, negativeLabel});
      setArguments(args);
   }




   /* The activity that creates an instance of this dialog fragment must
    * implement this interface in order to receive event callbacks.
    * Each method passes the DialogFragment in case the host needs to query it. */
   public interface ConfirmDialogListener {
      public void onPositiveClick(DialogFragment dialog);
      public void onNegativeClick(DialogFragment dialog);
   }

   /**
    * The button callbacks use the listener set in onAttach, so they reach the host only once the
    * fragment is attached.
    */
   public AlertDialog createDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setMessage(message)
            .setTitle(title)
            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  // Send the positive button event back to the host activity
                  listener.onPositiveClick(ConfirmDialogFragment.this);
               }
            });

      // The negative button is only shown when it has a label
      if (!"".equals(negativeLabel)) {
         // Only the exact empty string hides the button. A null label still adds one.
         builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // Send the negative button event back to the host activity
               listener.onNegativeClick(ConfirmDialogFragment.this);
            }
         });
      }

      return builder.create();
   }

   // Override the Fragment.onAttach() method to instantiate the ConfirmDialogListener
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      if (context == null) {
         // recreated through the no-argument constructor
         context = activity;
         String[] texts = getArguments().getStringArray("texts");
         title = texts[0];
         message = texts[1];
         positiveLabel = texts[2];
         negativeLabel = texts[3];
      }
      // Verify that the host activity implements the callback interface
      try {
         // Instantiate the ConfirmDialogListener so we can send events to the host
         listener = (ConfirmDialogListener) activity;
      } catch (ClassCastException e) {
         // The activity doesn't implement the interface, throw exception
         throw new ClassCastException(activity.toString()
               + " must implement ConfirmDialogListener");
      }
   }


   /**
    * The dialog the fragment shows is always the one built by createDialog.
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return createDialog(savedInstanceState);
   }


}

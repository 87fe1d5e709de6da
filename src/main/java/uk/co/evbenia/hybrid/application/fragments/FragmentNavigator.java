/*
 * Applies one fragment change to a container view in a single transaction, with a given enter
 * animation and a slide-out when an entry is popped. Adding reuses a fragment already registered
 * under the tag. Removing and popping hide the container once the back stack is empty, while
 * adding or replacing makes it visible. Pending transactions are then run at once, and inside
 * LegalActivity the breadcrumb is updated from the fragment.
 */
package uk.co.evbenia.hybrid.application.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class FragmentNavigator {

   public enum FragmentAction {
      REMOVE_ADD,
      ADD_OR_REPLACE,
      REPLACE,
      REMOVE,
      POP,
      ADD,
      HIDE,
   }

   /**
    * Returns an empty string when there is no fragment, no arguments, or no
    * FRAGMENT_BREADCRUMB_TITLE entry.
    */
   public static String getBreadcrumbTitle(Fragment freshFragment) {
      if (freshFragment == null) {
         return "";
      }

      Bundle arguments = freshFragment.getArguments();
      if (arguments == null) {
         return "";
      }

      return arguments.getString("FRAGMENT_BREADCRUMB_TITLE", "");
   }

   public static void navigate
         (
         Context context,
         FragmentManager fragmentManager,
         View menuDestination,
         Fragment freshFragment,
         String fragmentTag,
         FragmentAction fragmentAction,
         int animation,
         boolean fromAsyncTask
   ) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // The four values are enter, exit, pop enter and pop exit, so only entering and popping out
      // are animated.
      transaction.setCustomAnimations(animation, 0, 0, R.anim.activity_right_slide_out);

      if (fragmentTag == null) {
         // Without a tag, freshFragment must be non-null, because its class name becomes the tag;
         // the same tag also names the back stack entry.
         fragmentTag = freshFragment.getClass().getName();
      }



      // Only push a candidate fragment if it is currently not open
      if (FragmentAction.ADD.equals(fragmentAction)) {
         int fragmentId = menuDestination.getId();
         Fragment previousFragment = fragmentManager.findFragmentById(fragmentId);
         if (previousFragment != null && context instanceof TabbedHybridActivity) {
         }

         boolean fragmentExists = fragmentManager.findFragmentByTag(fragmentTag) != null;
         // An existing tagged fragment is kept: the back stack pops down to its entry (flag 0
         // keeps the entry itself), and that fragment is shown rather than freshFragment being added.
         if (fragmentExists) {
            // Swap in the cached fragment (no re-init)
            fragmentManager.popBackStackImmediate(fragmentTag, 0);
            transaction.show(fragmentManager.findFragmentByTag(fragmentTag));
            transaction.commit();

         } else {
            transaction.add(menuDestination.getId(), freshFragment, fragmentTag);
            transaction.addToBackStack(fragmentTag);
            // Committing while allowing state loss lets the add go through even after the host's
            // state was saved.
            transaction.commitAllowingStateLoss();
         }
         if (menuDestination.getVisibility() == View.GONE) {
            menuDestination.setVisibility(View.VISIBLE);
         }
      } else if (FragmentAction.REMOVE.equals(fragmentAction)) {
         transaction.remove(freshFragment);
         // fromAsyncTask lets a removal triggered after the state was saved commit without
         // throwing.
         if (fromAsyncTask) {
            transaction.commitAllowingStateLoss();
         } else {
            transaction.commit();
         }

         // After the removal the top back stack entry is popped too, so the count read next
         // already reflects it.
         fragmentManager.popBackStackImmediate();

         // If last then hide the container
         int backStackCount = fragmentManager.getBackStackEntryCount();
         if (backStackCount == 0) {
            menuDestination.setVisibility(View.GONE);
         }
      } else if (FragmentAction.POP.equals(fragmentAction)) {
         // Flag 0 pops everything above the entry named fragmentTag and keeps that entry.
         fragmentManager.popBackStackImmediate(fragmentTag, 0);

         // If last then hide the container
         int backStackCount = fragmentManager.getBackStackEntryCount();
         if (backStackCount == 0) {
            menuDestination.setVisibility(View.GONE);
         }
      } else if (FragmentAction.REPLACE.equals(fragmentAction)) {
         // A fragment already registered under the tag is brought back by popping to it instead of
         // being replaced again.
         if (fragmentManager.findFragmentByTag(fragmentTag) != null) {
            fragmentManager.popBackStackImmediate(fragmentTag, 0);
         } else {
            transaction.replace(menuDestination.getId(), freshFragment, fragmentTag);
            transaction.addToBackStack(fragmentTag);
            transaction.commit();
         }
         if (menuDestination.getVisibility() == View.GONE) {
            menuDestination.setVisibility(View.VISIBLE);
         }
      } else if (FragmentAction.HIDE.equals(fragmentAction)) {
         transaction.hide(freshFragment);
         transaction.commit();
      }

      // REMOVE_ADD and ADD_OR_REPLACE match no branch, so for them only this step runs; for the
      // other actions it runs the committed transactions now.
      fragmentManager.executePendingTransactions();

      // Log fragment in breadcrumb
      if (context instanceof LegalActivity) {
         LegalActivity.getInstance().setBreadcrumbTitle(freshFragment);
      }

   }

}

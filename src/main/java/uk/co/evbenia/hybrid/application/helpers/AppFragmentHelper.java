/*
 * Applies fragment changes to a container view through the support FragmentManager and reads a
 * breadcrumb title from a fragment's arguments. The enum value picks an add, remove, pop, replace
 * or hide branch. Each branch shares one transaction with the same custom animations. Added or
 * replaced fragments go on the back stack under their tag, and the container is shown or set to
 * GONE depending on whether entries remain. Pending transactions are then executed, and
 * LegalActivity is told when it is the context.
 */
package uk.co.evbenia.hybrid.application.helpers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import uk.co.evbenia.hybrid.R;
import uk.co.evbenia.hybrid.usecase.legal.activities.LegalActivity;
import uk.co.evbenia.hybrid.usecase.shop.tabbednav.activities.TabbedHybridActivity;

public class AppFragmentHelper {

	public static enum FRAGMENT_TRANSACTION {
		REMOVE_ADD, ADD_OR_REPLACE, REPLACE, REMOVE, POP, ADD, HIDE
	}

	/**
	 * Returns an empty string when the fragment, its arguments or the key is missing.
	 */
	public static String getBreadcrumbTitle(Fragment fragment) {
		String title = "";
		if (fragment != null) {
			Bundle args = fragment.getArguments();
			if (args != null) {
				title = args.getString("FRAGMENT_BREADCRUMB_TITLE", "");
			}
		}
		return title;
	}

	public static void applyTransaction(final Context context, final FragmentManager fragmentManager, final View container, Fragment fragment, String tag, final FRAGMENT_TRANSACTION fragmentTransaction, final int animate, final boolean allowStateLoss) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();

		// Only the enter and pop-exit animations are set; 0 means no animation for exit and
		// pop-enter.
		transaction.setCustomAnimations(animate, 0, 0, R.anim.activity_right_slide_out);

		// With a null tag, the class name is used, so a second call for the same class finds the
		// earlier instance.
		tag = tag == null ? fragment.getClass().getName() : tag;

		if (FRAGMENT_TRANSACTION.ADD.equals(fragmentTransaction)) {
			Fragment activeFragment = fragmentManager.findFragmentById(container.getId());
			if (activeFragment != null && context instanceof TabbedHybridActivity) {
			}
			// An existing tag is not added twice: the stack pops back to that entry, keeping it
			// because the flag is 0, and the entry is shown.
			if (fragmentManager.findFragmentByTag(tag) != null) {
				fragmentManager.popBackStackImmediate(tag, 0);
				transaction.show(fragmentManager.findFragmentByTag(tag));
				transaction.commit();
			} else {
				transaction.add(container.getId(), fragment, tag);
				transaction.addToBackStack(tag);
				// New additions always allow state loss, whatever allowStateLoss says.
				transaction.commitAllowingStateLoss();
			}
			if (container.getVisibility() == View.GONE) {
				container.setVisibility(View.VISIBLE);
			}

		} else if (FRAGMENT_TRANSACTION.REMOVE.equals(fragmentTransaction)) {
			transaction.remove(fragment);
			if (allowStateLoss) {
				transaction.commitAllowingStateLoss();
			} else {
				transaction.commit();
			}

			// The top back stack entry is popped as well, and executing now makes the count below
			// current.
			fragmentManager.popBackStack();
			fragmentManager.executePendingTransactions();
			// Hide the layout if there are no fragments left on the backstack
			if (fragmentManager.getBackStackEntryCount() == 0) {
				container.setVisibility(View.GONE);
			}
		} else if (FRAGMENT_TRANSACTION.POP.equals(fragmentTransaction)) {
			fragmentManager.popBackStackImmediate(tag, 0);
			// Hide the layout if there are no fragments left on the backstack
			if (fragmentManager.getBackStackEntryCount() == 0) {
				container.setVisibility(View.GONE);
			}
		} else if (FRAGMENT_TRANSACTION.REPLACE.equals(fragmentTransaction)) {

			Fragment thisFragment = fragmentManager.findFragmentByTag(tag);
			if (thisFragment != null) {
				// The prepared transaction is left uncommitted when the tag already exists.
				fragmentManager.popBackStackImmediate(tag, 0);
			} else {
				transaction.replace(container.getId(), fragment, tag);
				transaction.addToBackStack(tag);
				transaction.commit();
			}

			if (container.getVisibility() == View.GONE) {
				container.setVisibility(View.VISIBLE);
			}

		} else if (FRAGMENT_TRANSACTION.HIDE.equals(fragmentTransaction)) {
			transaction.hide(fragment);
			transaction.commit();
		}

		// Runs any queued commits now, so the listener below sees the finished state.
		fragmentManager.executePendingTransactions();
		if (context instanceof LegalActivity) {
			LegalActivity.getInstance().onFragmentTransaction(fragment);
		}
	}

}

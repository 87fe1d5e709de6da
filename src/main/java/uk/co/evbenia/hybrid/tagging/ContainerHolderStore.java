/*
 * Holds a single process-wide ContainerHolder in a static field; each call to the setter replaces
 * whatever holder was stored before.
 */
package uk.co.evbenia.hybrid.tagging;

import com.google.android.gms.tagmanager.ContainerHolder;

public class ContainerHolderStore {

    private static ContainerHolder containerHolder;

    public static void setContainerHolder(ContainerHolder ch) {
        containerHolder = ch;
    }
}

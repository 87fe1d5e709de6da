package uk.co.evbenia.hybrid.listeners;

/**
 * Implemented by host activities; a fragment tells its host that it is done (e.g. to close it)
 * by passing its tag.
 */
public interface MessageListener {
    void onMessage(String tag);
}

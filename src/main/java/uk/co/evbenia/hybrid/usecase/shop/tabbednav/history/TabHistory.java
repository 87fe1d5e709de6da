/*
 * Keeps a most-recent-first list of tab entries in one lazily created shared instance, with each
 * id present at most once. push moves an existing id to the front instead of adding a duplicate,
 * pop removes and returns a copy of the front entry or null when empty, and remove drops an id if
 * present.
 */
package uk.co.evbenia.hybrid.usecase.shop.tabbednav.history;

import java.util.ArrayList;

public class TabHistory
{
    public class Entry
    {
        int id;
        String title;
        String url;

        Entry(int id, String title, String url)
        {
            this.id = id;
            this.title = title;
            this.url = url;
        }
        public int getId(){return this.id;}
    }

    private static TabHistory instance;
    private ArrayList<Entry> entries = new ArrayList<>();

    public static TabHistory getInstance()
    {
        if(instance == null)
        {
            instance = new TabHistory();
        }
        return instance;
    }

    private int findIndex(int id)
    {
        // Linear scan returning the matching index or -1; push keeps ids unique, so at most one
        // entry can match.
        for(int i = 0 ; i < entries.size() ; i++)
        {
            Entry e = entries.get(i);
            if(e.getId() == id)
            {
                return i;
            }
        }

        return -1;
    }

    public void remove(int id)
    {
        int position = findIndex(id);
        if(position > -1)
        {
            entries.remove(position);
        }
    }

    public void push(int id, String title, String url)
    {
        Entry e = new Entry(id, title, url);

        int position = findIndex(e.getId());

        if(position > -1)
        {
            entries.remove(position);
        }

        // For example, with ids 2 then 1 stored, push(1) gives 1 then 2.
        entries.add(0, e);
    }

    public void clear()
    {
        entries.clear();
    }

    public Entry pop()
    {
        if(entries.size()> 0)
        {
            Entry original = entries.get(0);
            Entry result = new Entry(original.id, original.title, original.url);
            entries.remove(0);
            return result;
        }

        return null;
    }
}

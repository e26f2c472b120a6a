/*
 * Keeps a current id and its position among a SlotTable's entries. select takes the id from an
 * Integer or falls back to the first entry. commands starts null, and until it is assigned select
 * does nothing.
 */
package app.hava;

import app.remote.protocol.SlotTable;

public final class TrackSelector
{

    SlotTable commands;
    int currentIndex;
    int currentId;

    public TrackSelector()
    {
        commands = null;
        currentIndex = 0;
        currentId = 0;
    }

    /**
     * Linear search over the first size entries; it returns -1 when no entry has the id, and
     * select stores that -1 as currentIndex.
     */
    public final int indexOf(int i)
    {
        int j;
        for(j = 0; j < commands.size; j++)
            if(i == commands.entries[j].id)
                return j;

        j = -1;
        return j;
    }

    public final void select(Integer integer)
    {
        if(commands == null)
            return;
        if(commands.size > 0)
        {
            if(integer != null)
            {
                currentId = integer.intValue();
                currentIndex = indexOf(currentId);
            } else
            {
                currentId = commands.entries[0].id;
                currentIndex = 0;
            }
        } else
        {
            // An empty table resets both the index and the id to zero.
            currentIndex = 0;
            currentId = 0;
        }
    }
}

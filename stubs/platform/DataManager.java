/*
 * Stand-in for the data manager of the third-party ad SDK, which can't be had here. Responses
 * are plain text: a first line of ';'-separated config values, then one ';'-separated record a
 * line (type, item id, image id, aux id). What it stores is kept in memory.
 */
package platform;

import java.util.Vector;

import unnamed.ResourceLoader;

public class DataManager
{
    public String[] responses = new String[10];
    public Vector[] images = new Vector[10];
    public Vector items;

    public byte[] fetch(String url, String body)
    {
        return CampaignClient.httpRequest(url, body);
    }

    /**
     * Fills ResourceLoader's config values and records from response, and its item ids when
     * withItems is set; false for an empty response. The last flag is true at every call.
     */
    public boolean parseResponse(String response, boolean withItems, boolean unusedFlag)
    {
        Vector lines = split(response, '\n');
        if (lines.size() == 0 || ((String) lines.elementAt(0)).length() == 0)
            return false;
        Vector config = split((String) lines.elementAt(0), ';');
        ResourceLoader.configValues = new String[8];
        for (int i = 0; i < 8; i++)
            ResourceLoader.configValues[i] = i < config.size() ? (String) config.elementAt(i) : "0";
        ResourceLoader.itemRecords = new Vector[lines.size() - 1];
        if (withItems)
            ResourceLoader.itemIds = new String[lines.size() - 1];
        for (int i = 1; i < lines.size(); i++)
        {
            Vector fields = split((String) lines.elementAt(i), ';');
            Vector record = new Vector();
            record.addElement(fields);
            ResourceLoader.itemRecords[i - 1] = record;
            if (withItems)
                ResourceLoader.itemIds[i - 1] = (String) fields.elementAt(1);
        }
        return true;
    }

    public void storeResponse(boolean save, String response, int slot)
    {
        if (save || responses[slot] == null)
            responses[slot] = response;
    }

    public void storeImages(boolean save, int slot, boolean first, Vector parts)
    {
        if (first || images[slot] == null)
            images[slot] = new Vector();
        if (save)
            images[slot].addElement(parts);
    }

    public void storeItems(Vector newItems, boolean save)
    {
        if (save || items == null)
            items = newItems;
    }

    private static Vector split(String text, char separator)
    {
        Vector parts = new Vector();
        int start = 0;
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start))
        {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length())
            parts.addElement(text.substring(start));
        return parts;
    }
}

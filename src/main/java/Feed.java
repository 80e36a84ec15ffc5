/*
 * Holds one parsed feed: six header strings fixed at construction and an entry list that starts
 * empty and is filled after the Feed exists. toString reports only how many entries there are, not
 * their contents.
 */
import java.util.ArrayList;
import java.util.List;

/** A feed read by RSSFeedParser: its header fields and the entries that follow them. */
public class Feed
{
    final String title;
    final String subtitle;
    final String link;
    final String id;
    final String rights;
    final String updated;
    /**
     * Final and empty at first; callers add entries through the list that getEntries() returns, so
     * the list object itself never changes.
     */
    final List<FeedEntry> entries = new ArrayList<FeedEntry>();

    public Feed(String title, String subtitle, String link, String id, String rights, String updated)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.link = link;
        this.id = id;
        this.rights = rights;
        this.updated = updated;
    }

    /** The live list: RSSFeedParser adds each entry to it. */
    public List<FeedEntry> getEntries()
    {
        return (entries);
    }

    public String toString()
    {
        return ("Feed [title=" + title + ", subtitle=" + subtitle + ", link=" + link + ", id=" + id
                + ", rights=" + rights + ", updated=" + updated + ", entries=" + entries.size() + "]");
    }
}

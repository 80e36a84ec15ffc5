/** One entry of a feed: a data set of the top feed, or a file of a data set's own feed. */
public class FeedEntry
{
    /**
     * Plain mutable holder whose fields stay null until their setters run; title and id have
     * setters but no getters in this class.
     */
    String title;
    String link;
    String id;
    /**
     * Kept as the feed's text and not parsed here; the test feeds use forms such as
     * 2026-01-01T10:00:00Z and 2026-01-01.
     */
    String updated;
    /** The entry's spatial_dataset_identifier_code, e.g. "abc_xy" for topic "abc", canton "xy". */
    String identCode;

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getLink()
    {
        return (link);
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getUpdated()
    {
        return (updated);
    }

    public void setUpdated(String updated)
    {
        this.updated = updated;
    }

    public String getIdentCode()
    {
        return (identCode);
    }

    public void setIdentCode(String identCode)
    {
        this.identCode = identCode;
    }
}

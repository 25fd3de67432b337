package at.drei.cloud.media;

/**
 * Tags of a cached media file, as CacheWriter reads them and PlayerService shows them.
 */
public class MetaTags {

    public String title;
    public String artist;
    public String album;
    /**
     * The embedded cover picture, or null.
     */
    public byte[] picture;
    public boolean hasAudio;
    public boolean hasVideo;
}

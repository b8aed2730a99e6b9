package vulture.module.media;

/**
 * The settings the media side of a call reads.
 */
public interface CallSettings {
    String getVideoMaxResolution();
}

package app.resources;

/**
 * Styleable attribute arrays used by the app's custom views.
 */
public class ResourceStyleables {
    public static final int[] timelineViewAttrs = ca.caltedor.meescan.R.styleable.TimelineView;
}

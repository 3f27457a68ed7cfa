package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

/** Stands in for Google Analytics: one instance for the process, making trackers from XML settings. */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** Reads the ga_trackingId string of the given XML resource. */
    public Tracker newTracker(int configResId) {
        try (XmlResourceParser parser = mContext.getResources().getXml(configResId)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only ga_trackingId is read; Google Analytics also honours keys such as
                // ga_sampleFrequency, which this stub skips.
                if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    return new Tracker(parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no ga_trackingId");
    }
}

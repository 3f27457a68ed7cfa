/*
 * Keeps a static application context and one lazily built Google Analytics tracker that the static
 * helpers share for screen and event hits. The context is stored in the constructor, so static
 * callers work once the application object exists. onCreate then installs a crash handler that
 * reports uncaught exceptions through the same tracker before passing them on to the previous
 * default handler.
 */
package jp.telnevan.alice;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AliceApplication extends Application {

    public static Context sContext;

    /**
     * Constructor
     * 
     * @see android.app.Application#onCreate()
     */
    public AliceApplication() {
        super();
        // Set before onCreate so getTracker and NotificationService can reach a context from
        // static code.
        sContext = this;
        try {
            // Loads AsyncTask and runs its static initializer on the main thread, where the
            // application is constructed; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Google Analytics用のトラッカーを生成します
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(getTracker(), // トラッカー
                Thread.getDefaultUncaughtExceptionHandler(), // デフォルトExceptionHandler
                getApplicationContext() // アプリケーションのコンテキスト
                );

        // 生成したUncaughtExceptionHandlerの登録
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
    }

    // ↓↓↓以下Google Analytics関係↓↓↓
    private static Tracker sTracker;

    private static Tracker getTracker() {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(sContext).newTracker(R.xml.analytics);
        }
        return sTracker;
    }

    /**
     * Google Analyticsのセットアップ
     */
    public static void setupGoogleAnalytics() {
        getTracker();
    }

    public static void sendScreenGoogleAnalytics(String screenName) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /** 基本のイベントを送信 */
    public static void sendEventTrackingEventWithParamsGoogleAnalytics(String category, String action, String label) {
        Tracker t = getTracker();
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(category, action);
        builder.setLabel(label);
        t.send(builder.build());
    }
}

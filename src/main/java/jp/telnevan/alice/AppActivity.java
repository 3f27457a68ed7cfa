package jp.telnevan.alice;

import android.app.Activity;

/**
 * Stands in for the game engine's activity, the game screen. The engine is not part of this
 * project, so this is a plain activity with nothing added.
 */
public class AppActivity extends Activity {
}

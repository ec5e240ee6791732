// Plain stand-in for the game's own launcher activity, which this project lacks: the manifest's
// MAIN/LAUNCHER entry, whose launch intent a tap on a push notification opens.
package com.milevo.aflat;

import android.app.Activity;

public class GameActivity extends Activity {
}

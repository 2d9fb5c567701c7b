// Stand-in for the host app's entry Activity, which the launcher notification opens.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}

// Stand-in for the AIR runtime's launch activity of the app (the runtime is not here).
package air.com.bolan.assistant;

import android.app.Activity;

public class AppEntry extends Activity {
}

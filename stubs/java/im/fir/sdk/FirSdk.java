// Stands in for the fir.im SDK (a crash-report/update service no registry serves): nothing to set up.
package im.fir.sdk;

import android.content.Context;

public class FirSdk {
	public static void init(Context context) {
	}
}

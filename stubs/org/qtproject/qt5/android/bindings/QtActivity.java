// Stand-in for Qt's QtActivity: Qt is the host program and no registry serves it. The real one
// loads the Qt application's native libraries; nothing of it is called but what Activity has.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}

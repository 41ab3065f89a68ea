// Stand-in for the androidoperationqueue library, which no registry serves.
package kr.pe.burt.android.lib.androidoperationqueue;

import android.os.Bundle;

public interface Operation {
    void run(AndroidOperationQueue queue, Bundle options);
}

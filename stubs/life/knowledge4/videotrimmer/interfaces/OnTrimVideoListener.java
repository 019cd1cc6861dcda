// Stand-in for the K4LVideoTrimmer library's OnTrimVideoListener: told when the trimmer has
// saved a cut or was cancelled.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    /**
     * Called on the main thread with the file:// Uri of the new, cut video.
     */
    void getResult(Uri uri);

    /**
     * Called on the main thread when the user presses Cancel.
     */
    void cancelAction();
}

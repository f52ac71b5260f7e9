/*
 * Each method either logs a fixed marker line under the "Unity" tag or does nothing. None of them
 * uses its arguments.
 */
package pelrelin;

import android.util.Log;

public class Pelrelin {
    public void GotyeaLogin(String userName, String InterfaceName,
                            String inter) {
        Log.d("Unity","GotyeaLogin-------------->");
    }

    public void startTa() {
        Log.d("Unity","startTa-------------->");
    }

    /**
     * Empty body, like stopPlay, so neither writes a log line.
     */
    public void quxiaoLuYin() {

    }

    public void stopTo() {
        Log.d("Unity","stopTo------------------------>");

    }

    public void startPlay(String url) {
        Log.d("Unity","startPlay------------------------>");
    }

    public void stopPlay() {

    }
}

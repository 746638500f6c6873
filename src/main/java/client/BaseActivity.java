package client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Base of the game activity: the application context for code without one, dp conversion and
 * short text messages.
 */
public class BaseActivity extends Activity {
    public static final String TAG = "kendo";
    public static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    public static float toPixels(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void startMessageAction(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}

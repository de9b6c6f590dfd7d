package base;

import android.app.Activity;

/**
 * 应用各页面的基类。
 */
public class BaseActivity extends Activity {
}

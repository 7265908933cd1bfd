package android.support.b;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Stand-in for the support library's custom tab intent: opens a Uri with its view intent. */
public class a_2 {
    public final Intent a;

    a_2(Intent intent) {
        a = intent;
    }

    public void a(Context context, Uri uri) {
        a.setData(uri);
        context.startActivity(a);
    }

    /** Stand-in for the custom tab intent's builder. */
    public static class a_3 {
        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        /** Whether the tab shows the page title. */
        public a_3 a(boolean showTitle) {
            intent.putExtra("showTitle", showTitle);
            return this;
        }

        /** Adds the default share menu item. */
        public a_3 a() {
            intent.putExtra("shareMenu", true);
            return this;
        }

        public a_2 b() {
            return new a_2(intent);
        }
    }
}

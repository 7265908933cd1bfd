package android.support.v7.app;

/** Stand-in for the support library's compat activity base: a plain Activity. */
public class c extends android.app.Activity {
}

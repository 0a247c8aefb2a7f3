package androidx.activity.result;

/**
 * Stand-in for androidx.activity 1.2's ActivityResultLauncher, as a type name only. The served
 * PictureSelector (v2.7.3-rc10) names it in one forResult overload, and javac has to see the types
 * of every overload of a call it resolves (UiHelper's forResult(int)); the app's androidx.activity
 * is 1.0.0, which lacks the class. The app never calls that overload, so nothing here is used.
 */
public abstract class ActivityResultLauncher<I> {
}

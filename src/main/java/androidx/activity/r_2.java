package androidx.activity;

// View tag keys.
public abstract class r_2 {
  /**
   * The two keys must differ, or the tags would overwrite each other.
   */
  public static int a = 2131296677;
  public static int b = 2131296839;
}

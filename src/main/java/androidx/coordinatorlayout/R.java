package androidx.coordinatorlayout;

/**
 * Static resource IDs for the CoordinatorLayout library.
 */
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f040070;
    public static int keylines = 0x7f0400b8;
    public static int layout_anchor = 0x7f0400bd;
    public static int layout_anchorGravity = 0x7f0400be;
    public static int layout_behavior = 0x7f0400bf;
    public static int layout_dodgeInsetEdges = 0x7f0400c0;
    public static int layout_insetEdge = 0x7f0400c1;
    public static int layout_keyline = 0x7f0400c2;
    public static int statusBarBackground = 0x7f04012b;
  }

  public static final class id {
    private id() {}

    public static int bottom = 0x7f0a0044;
    public static int end = 0x7f0a0059;
    public static int left = 0x7f0a00a4;
    public static int none = 0x7f0a00ae;
    public static int right = 0x7f0a00bc;
    public static int start = 0x7f0a00db;
    public static int top = 0x7f0a00f6;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f12018b;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CoordinatorLayout = {
      0x7f0400b8,
      0x7f04012b
    };
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3,
      0x7f0400bd,
      0x7f0400be,
      0x7f0400bf,
      0x7f0400c0,
      0x7f0400c1,
      0x7f0400c2
    };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
  }
}

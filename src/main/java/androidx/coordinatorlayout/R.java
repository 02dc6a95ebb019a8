package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f03014a;
    public static int keylines = 0x7f030262;
    public static int layout_anchor = 0x7f03026e;
    public static int layout_anchorGravity = 0x7f03026f;
    public static int layout_behavior = 0x7f030270;
    public static int layout_dodgeInsetEdges = 0x7f0302a1;
    public static int layout_insetEdge = 0x7f0302ab;
    public static int layout_keyline = 0x7f0302ac;
    public static int statusBarBackground = 0x7f0303f1;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 0x7f08005d;
    public static int end = 0x7f0800e0;
    public static int left = 0x7f080159;
    public static int none = 0x7f0801c9;
    public static int right = 0x7f0801fc;
    public static int start = 0x7f080234;
    public static int top = 0x7f080267;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f12045d;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = { 0x7f030262, 0x7f0303f1 };
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f03026e, 0x7f03026f, 0x7f030270, 0x7f0302a1, 0x7f0302ab, 0x7f0302ac
    };
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {}
  }
}

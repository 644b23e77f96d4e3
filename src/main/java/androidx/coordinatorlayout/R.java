package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 0x7f04013d;
    public static int keylines = 0x7f04027c;
    public static int layout_anchor = 0x7f040288;
    public static int layout_anchorGravity = 0x7f040289;
    public static int layout_behavior = 0x7f04028a;
    public static int layout_dodgeInsetEdges = 0x7f0402b7;
    public static int layout_insetEdge = 0x7f0402c0;
    public static int layout_keyline = 0x7f0402c1;
    public static int statusBarBackground = 0x7f040405;
  }

  public static final class id {
    private id() {}

    public static int bottom = 0x7f09006b;
    public static int end = 0x7f0900b4;
    public static int left = 0x7f0900fb;
    public static int none = 0x7f09014a;
    public static int right = 0x7f09017e;
    public static int start = 0x7f0901bc;
    public static int top = 0x7f0901ea;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 0x7f130490;
  }

  public static final class styleable {
    private styleable() {}

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    public static int CoordinatorLayout_keylines = 0;
    public static int CoordinatorLayout_statusBarBackground = 1;
    public static int[] CoordinatorLayout = {
      0x7f04027c, 0x7f040405
    };
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f040288, 0x7f040289, 0x7f04028a, 0x7f0402b7,
      0x7f0402c0, 0x7f0402c1
    };
  }
}

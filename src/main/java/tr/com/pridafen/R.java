package tr.com.pridafen;

public final class R {

  private R() {
    // empty
  }

  public static final class color {

    public static int icon_background = 2130837504;

    private color() {
    }
  }

  public static final class dimen {

    public static int action_height = 2130903040;
    public static int card_padding = 2130903041;
    public static int field_height = 2130903042;
    public static int field_text = 2130903043;
    public static int page_margin = 2130903044;
    public static int tile_height = 2130903045;
    public static int tile_padding = 2130903046;

    private dimen() {
    }
  }

  public static final class drawable {

    public static int ic_count = 2130968576;
    public static int ic_edit = 2130968577;
    public static int ic_move = 2130968578;
    public static int ic_scan = 2130968579;
    public static int ic_settings = 2130968580;
    public static int icon_foreground = 2130968581;

    private drawable() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131165184;
    public static int ic_launcher_art = 2131165185;

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 2131296256;

    private string() {
    }
  }

  public static final class style {

    public static int AppTheme = 2131361792;

    private style() {
    }
  }
}

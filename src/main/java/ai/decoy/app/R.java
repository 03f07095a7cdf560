package ai.decoy.app;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_decoy = 2131034118; public static int ic_stat_shield = 2131034120; public static int ic_stat_chat = 2131034119; }
    public static final class string  { private string()  {} public static int app_name = 2131296257; }
    public static final class style   { private style()   {} public static int Theme_Decoy = 2131361802; }
}

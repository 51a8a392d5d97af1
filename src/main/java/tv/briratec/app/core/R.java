package tv.briratec.app.core;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int flag_bulgaria = 0x7f07006a;
        public static int flag_canada = 0x7f07006b;
        public static int flag_macedonia = 0x7f07006c;
        public static int flag_serbia = 0x7f07006d;

        private drawable() {
        }
    }
}
